/*
 * A Dialog base whose process hook returns false unless a subclass overrides it. CancelCommand is
 * a Cancel bound to the enclosing dialog, with an optional custom label.
 */
package com.tridium.smartTableHx;

import javax.baja.hx.Command;
import javax.baja.hx.Dialog;
import javax.baja.hx.HxOp;
import javax.baja.util.Lexicon;
import javax.baja.util.LexiconText;

public class DynamicDialog
  extends Dialog
{
  public DynamicDialog(String title, Command handler)
  {
    super(title, handler);
  }

  public DynamicDialog(LexiconText title, Command handler)
  {
    super(title, handler);
  }

  public boolean process(HxOp op)
    throws Exception
  {
    return false;
  }

  public class CancelCommand
    extends Cancel
  {
    private String displayName;

    public CancelCommand(String displayName)
    {
      super(DynamicDialog.this);
      this.displayName = displayName;
    }

    public String getDisplayName(HxOp op)
    {
      // With no label given, the "cancel" text from the hx lexicon for this op is shown.
      if(displayName == null)
        return Lexicon.make("hx", op).getText("cancel");

      return displayName;
    }
  }
}
