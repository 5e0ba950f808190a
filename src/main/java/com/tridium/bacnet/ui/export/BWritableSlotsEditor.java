/*
 * Edits a comma-separated list of writable input slots, such as "in1,in5", shown as 16 numbered
 * check boxes plus Clear All and Select All buttons. In read-only mode the value is only shown as
 * text in a field. The check boxes are built on the first editable load and reused until
 * doSetReadonly clears the init flag. Each box and both buttons are linked so that any change
 * marks the editor modified. doSaveValue turns the ticked boxes back into the list, or into the
 * localized not-writable text when no box is ticked.
 */
package com.tridium.bacnet.ui.export;

import java.util.StringTokenizer;

import javax.baja.sys.Action;
import javax.baja.sys.BObject;
import javax.baja.sys.BString;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BButton;
import javax.baja.ui.BCheckBox;
import javax.baja.ui.BTextField;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.util.UiLexicon;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;

public class BWritableSlotsEditor extends BWbFieldEditor
{
////////////////////////////////////////////////////////////////
// ACTIONS
////////////////////////////////////////////////////////////////

  /**
   * clearAll action.
   */
  public static final Action clearAll = newAction(0, null);

  /**
   * Invoke the clearAll action.
   */
  public void clearAll() { invoke(clearAll, null, null); }

  /**
   * selectAll action.
   */
  public static final Action selectAll = newAction(0, null);

  /**
   * Invoke the selectAll action.
   */
  public void selectAll() { invoke(selectAll, null, null); }

////////////////////////////////////////////////////////////////
// BObject
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BWritableSlotsEditor.class);

////////////////////////////////////////////////////////////////
// BWbFieldEditor
////////////////////////////////////////////////////////////////

  protected void doSetReadonly(boolean b)
  {
    // Clearing init forces the next editable load to rebuild the check-box grid, because the
    // content may have been replaced by the read-only text field.
    init = false;

    if (b)
    {
      setContent(new BTextField("", 16, false));
    }
  }

  protected void doLoadValue(BObject value, Context cx)
  {
    if (isReadonly())
    {
      ((BTextField)getContent()).setText(value.toString());
    }
    else
    {
      if (!init)
      {
        init = true;

        // Eighteen columns fit the 16 check boxes and both buttons on one row.
        BGridPane pane = new BGridPane(18);
        cboxes = new BCheckBox[16];

        for(int i=0; i<cboxes.length; ++i)
        {
          pane.add("c" + i, cboxes[i] = new BCheckBox(String.valueOf(i+1)), null);
          // Each box's actionPerformed event is linked to setModified, so toggling a box marks the
          // editor changed.
          linkTo("l" + i, cboxes[i], BCheckBox.actionPerformed, setModified);
        }

        BButton clrButton = new BButton(lex.getText("writableFE.clearAll"));
        BButton allButton = new BButton(lex.getText("writableFE.selectAll"));
        linkTo("lClr", clrButton, BButton.actionPerformed, clearAll);
        linkTo("lAll", allButton, BButton.actionPerformed, selectAll);

        pane.add("clr", clrButton);
        pane.add("all", allButton);

        setContent(pane);
      }

      for(int i=0; i<cboxes.length; ++i)
        cboxes[i].setSelected(false);

      String s = ((BString)value).getString();
      // The not-writable text means no slots are writable, so every box stays cleared.
      if(s.equals(lexNotWritable))
        return;

      // tokens look like "in1", "in2", ...; slot numbers are 1-based
      StringTokenizer st = new StringTokenizer(s, ",");
      while(st.hasMoreTokens())
      {
        // substring(2) drops the two-letter prefix, so "in12" gives 12 and ticks box index 11;
        // valid tokens run from in1 to in16.
        int ndx = Integer.parseInt(st.nextToken().substring(2));
        cboxes[ndx-1].setSelected(true);
      }
    }
  }

  protected BObject doSaveValue(BObject value, Context cx)
  {
    StringBuffer sb = new StringBuffer();

    for(int i=0; i<cboxes.length; ++i)
    {
      if(cboxes[i].isSelected())
      {
        sb.append("in" + (i+1)).append(',');
      }
    }

    // With boxes 1 and 5 ticked, the buffer holds "in1,in5,", and the trailing comma is cut to
    // give "in1,in5".
    if(sb.length() > 0)
      return BString.make(sb.toString().substring(0, sb.length()-1));

    // With no box ticked, the shared not-writable value is returned, which is the same text
    // doLoadValue checks for.
    return notWritable;
  }

////////////////////////////////////////////////////////////////
// Callbacks
////////////////////////////////////////////////////////////////

  public void doClearAll()
  {
    for(int i=0; i<cboxes.length; ++i)
      cboxes[i].setSelected(false);
    // Marks the editor modified so the cleared state is picked up on save.
    setModified();
  }

  public void doSelectAll()
  {
    for(int i=0; i<cboxes.length; ++i)
      cboxes[i].setSelected(true);
    // Marks the editor modified so the fully selected state is picked up on save.
    setModified();
  }

////////////////////////////////////////////////////////////////
// attributes
////////////////////////////////////////////////////////////////

  private boolean init = false;
  private BCheckBox[] cboxes;

  static UiLexicon lex = UiLexicon.makeUiLexicon(BWritableSlotsEditor.class);
  static String lexNotWritable = lex.getText("server.notWritable");
  static BString notWritable = BString.make(lexNotWritable);

////////////////////////////////////////////////////////////////
// debug
////////////////////////////////////////////////////////////////

  static void d(String s)
  {
    System.out.println(s);
  }

}
