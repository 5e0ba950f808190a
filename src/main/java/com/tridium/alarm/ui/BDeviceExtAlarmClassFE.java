/*
 * Edits an alarm class text that may hold the %alarmClass% token, shown as an operation chooser
 * (opFE) beside a text editor (formatFE) in a two-column grid. Loading splits the stored string
 * into a BTextOp and the remaining text, and saving joins them back. Choosing another operation
 * fires the textOpChanged action, whose handler swaps in a fresh editor for the new operation.
 * formatFE is replaced on every load and every operation change, so its modified link l1 is
 * removed and re-created each time. The context of the last load is kept for that handler, which
 * gets none of its own.
 */
package com.tridium.alarm.ui;

import com.tridium.alarm.BTextOp;
import com.tridium.workbench.fieldeditors.BFrozenEnumFE;
import com.tridium.workbench.fieldeditors.BStringFE;

import javax.baja.sys.Action;
import javax.baja.sys.BObject;
import javax.baja.sys.BString;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BLabel;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.util.UiLexicon;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;

public class BDeviceExtAlarmClassFE extends BWbFieldEditor
{

// action textOpChanged

  /**
   * Slot for the {@code textOpChanged} action.
   * @see com.tridium.alarm.ui.BDeviceExtAlarmClassFE#textOpChanged()
   */
  public static final Action textOpChanged = newAction(4, null);

  /**
   * Invoke the {@code textOpChanged} action.
   * @see com.tridium.alarm.ui.BDeviceExtAlarmClassFE#textOpChanged
   */
  public void textOpChanged() { invoke(textOpChanged, null, null); }

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  /**
   * Constructor.
   */
  public BDeviceExtAlarmClassFE()
  {
    opFE = new BFrozenEnumFE();
    formatFE = new BStringFE();
    pane.add(null, opFE);
    pane.add("formatFE", formatFE);
    setContent(pane);
    // Edits in the text editor mark this editor modified; the link is named l1 so later swaps can
    // remove it by name.
    linkTo("l1", formatFE, BWbFieldEditor.pluginModified, setModified);
    // An operation change invokes the textOpChanged action instead of just marking modified,
    // because the text editor must be swapped for the new operation.
    linkTo("l2", opFE, BFrozenEnumFE.pluginModified, textOpChanged);
  }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////
  public Type getType() { return TYPE; }

  public static final Type TYPE = Sys.loadType(BDeviceExtAlarmClassFE.class);
  
////////////////////////////////////////////////////////////////
// Methods
////////////////////////////////////////////////////////////////

  protected void doSetReadonly(boolean readonly)
  {
    opFE.setReadonly(readonly);
    formatFE.setReadonly(readonly);
  }

@Override
  protected void doLoadValue(BObject value, Context cx)
  {
    // Kept so doTextOpChanged, which has no context parameter, can load the editor it swaps in.
    this.cx = cx;
    formatFE = new BStringFE(); 
    String text = value.toString();
    BTextOp op;
    String alarmClassText;
    // The token's position picks the operation, and the token is 12 characters long: "%alarmClass%
    // east" gives append with " east", "west %alarmClass%" gives prepend with "west ", and text
    // without the token becomes replace, edited with an alarm class editor instead of plain text.
    if (text.equals("%alarmClass%")) { op = BTextOp.useExisting; alarmClassText = "";}
    else if (text.startsWith("%alarmClass%")) {op = BTextOp.append; alarmClassText = text.substring(12);}
    else if (text.endsWith("%alarmClass%")) {op = BTextOp.prepend; alarmClassText = text.substring(0, text.indexOf("%alarmClass%"));}
    else {op = BTextOp.replace; alarmClassText = text; formatFE = new BAlarmClassFE();}
    //show the editor matching the operation, or an empty label when the existing alarm class is used
    if (op == BTextOp.useExisting) pane.set("formatFE", new BLabel(""));
    else
    {
      pane.set("formatFE", formatFE);
      // The old link still points at the replaced editor and holds the name l1, so it is removed
      // before the new editor is linked.
      remove("l1", cx);
      linkTo("l1", formatFE, BWbFieldEditor.pluginModified, setModified);
    }
    // Applies the current read-only state to the newly created formatFE.
    doSetReadonly(isReadonly());
    //load data into components
    opFE.loadValue(op, cx);
    formatFE.loadValue(BString.make(alarmClassText), cx);
  }
  
  @Override
  protected BObject doSaveValue(BObject value, Context cx) throws Exception
  {
    BTextOp textOp = (BTextOp)opFE.saveValue(cx);
    String prevValue = formatFE.saveValue(value, cx).toString();
    // Stripping the token from the edited text keeps it from appearing twice: with prepend, typed
    // text "west %alarmClass%" becomes "west " and saves as "west %alarmClass%".
    prevValue = prevValue.replace("%alarmClass%", "");
    if (textOp == BTextOp.useExisting) return BString.make("%alarmClass%");
    if (textOp == BTextOp.replace) return BString.make(prevValue);
    if (textOp == BTextOp.prepend) return BString.make(prevValue+"%alarmClass%");
    if (textOp == BTextOp.append) return BString.make("%alarmClass%"+prevValue);
    else return BString.make("");
  }

////////////////////////////////////////////////////////////////
// Callbacks
////////////////////////////////////////////////////////////////
  
  public void doTextOpChanged() throws Exception
  {
    BTextOp textOp = (BTextOp)opFE.saveValue(cx);
    String text = "";
    if (formatFE != null && formatFE.saveValue(cx)!= null) text = formatFE.saveValue(cx).toString();
    if (textOp == BTextOp.replace)  
    {
      // Replace means the whole string is an alarm class name, so an alarm class editor is used;
      // the other operations edit free text.
      formatFE = new BAlarmClassFE();
    }
    else formatFE = new BStringFE();
    text = text.replace("%alarmClass%", "");
    if (textOp == BTextOp.useExisting) pane.set("formatFE", new BLabel(""));
    else
    {
      pane.set("formatFE", formatFE);
      remove("l1", cx);
      linkTo("l1", formatFE, BWbFieldEditor.pluginModified, setModified);
    }
    // The new editor starts at defaultAlarmClass for replace and empty otherwise.
    if (textOp == BTextOp.replace) formatFE.loadValue(BString.make("defaultAlarmClass"), cx); //default text on new textField
    else formatFE.loadValue(BString.make(""), cx);   
    // Changing the operation alone changes the saved string, so the editor is marked modified.
    setModified();
    repaint();
  }
  
  public void doToggleUseExisting() 
  {
    setModified();
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  BFrozenEnumFE opFE;
  BWbFieldEditor formatFE;
  /**
   * Context of the last doLoadValue; null until then.
   */
  Context cx;
  BGridPane pane = new BGridPane(2); //holds opFE in one cell and formatFE in the other cell
  protected BAlarmClassFE alarmClassFE;
    
// lexicon
  public static final UiLexicon lexicon = UiLexicon.makeUiLexicon(BDeviceExtAlarmClassFE.class);
   
}
