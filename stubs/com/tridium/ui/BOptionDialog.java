// Stand-in for the framework's option dialog (com.tridium.ui.BOptionDialog): a dialog made of a content
// widget, a set of buttons and an icon; open() answers as BDialog does (headless, no window).
package com.tridium.ui;

import javax.baja.gx.BImage;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BButton;
import javax.baja.ui.BDialog;
import javax.baja.ui.BWidget;

public class BOptionDialog extends BDialog
{
  @Override public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BOptionDialog.class);

  public BOptionDialog() {}

  public BOptionDialog(BWidget owner, String title, BWidget content, int buttons, BImage icon, Object extra)
  {
    super(owner, title, true, content);
    setButtons(buttons);
  }

  /** The button the dialog was closed with. */
  public int getResult() { return getCloseResult(); }

  public BButton getOkButton() { return okButton; }
  public void setBoundsCenteredOnOwner() {}

  public static String promptFileName(BWidget owner, String title, String def) { return prompt(owner, title, def, 30); }

  private final BButton okButton = new BButton("OK");
}
