/*
 * Edits a BACnet timestamp, which holds a time, a sequence number or a date-time, selected by a
 * drop-down. A summary text field heads an expandable grid containing the drop-down and a
 * sub-editor that is built on demand. Loading stores the timestamp and selects its choice.
 * Changing the choice invokes loadValueEditor, which replaces the sub-editor with one made for the
 * matching member of the stored timestamp. Saving needs that sub-editor: it sets its value as the
 * timestamp of the passed object.
 */
package com.tridium.bacnet.ui.fe;

import javax.baja.bacnet.datatypes.BBacnetTimeStamp;
import javax.baja.sys.Action;
import javax.baja.sys.BObject;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.NoSuchSlotException;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BListDropDown;
import javax.baja.ui.BTextField;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.pane.BExpandablePane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.util.UiLexicon;
import javax.baja.util.Lexicon;
import javax.baja.workbench.BWbPlugin;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;

/**
 * BacnetTimeStampFE.
 */
public class BBacnetTimeStampFE extends BWbFieldEditor
{
  /**
   * Linked to the choice list's valueModified topic, so each change of choice runs
   * doLoadValueEditor.
   */
  public void loadValueEditor() {invoke(loadValueEditor, null, null);}
  public static final Action loadValueEditor = newAction(0, null);

////////////////////////////////////////////////////////////////
// Class
////////////////////////////////////////////////////////////////

  /** Get the type for this instance. */
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBacnetTimeStampFE.class);

////////////////////////////////////////////////////////////////
// Construction
////////////////////////////////////////////////////////////////

  public BBacnetTimeStampFE()
  {
    summary    = new BTextField("", 40, false);
    editPane   = new BGridPane(2);
    editPane.setHalign(BHalign.left);

    // Index 0 is time, 1 is sequence number and 2 is date-time. The switch in doLoadValueEditor
    // relies on this order.
    choiceEditor.getList().removeAllItems();
    choiceEditor.getList().addItem(lexTime);
    choiceEditor.getList().addItem(lexSequenceNumber);
    choiceEditor.getList().addItem(lexDateTime);

    editPane.add("choice",        choiceEditor);
    linkTo("lk0", choiceEditor,  BListDropDown.valueModified,     setModified);
    linkTo("lk1", choiceEditor,  BListDropDown.actionPerformed,   actionPerformed);
    linkTo("lk2", choiceEditor,  BListDropDown.valueModified,     loadValueEditor);

    expander = new BExpandablePane(summary, editPane);
    setContent(expander);
  }

  protected void doSetReadonly(boolean readonly)
  {
    // When read-only, the expander control is hidden, leaving only the summary.
    expander.setExpanderVisible(!readonly);
  }

  protected void doLoadValue(BObject value, Context cx) throws Exception
  {
    ts = (BBacnetTimeStamp)value;
    choiceEditor.setSelectedIndex(ts.getChoice());

    // The summary shows the timestamp's current member, formatted with the caller's context.
    summary.setText(ts.getTimeStamp().toString(cx));
    summary.setVisibleColumns(summary.getText().length());
  }

  protected BObject doSaveValue(BObject value, Context cx) throws Exception
  {
    BBacnetTimeStamp ts = (BBacnetTimeStamp)value;

    // The value comes from the sub-editor most recently created by doLoadValueEditor.
    BValue saved = (BValue)valueEditor.saveValue(cx);
    ts.setTimeStamp(saved, cx);

    return ts;
  }

  public void doLoadValueEditor() throws Exception
  {
    // Removes the previous sub-editor and its two links before adding new ones. On the first call
    // none of them exist, and the resulting NoSuchSlotException is ignored.
    try
    {
      editPane.remove("editor");
      remove("lk3");
      remove("lk4");
    }
    catch (NoSuchSlotException e) { }

    Object child = null;

    // Chooses the member of the timestamp stored by doLoadValue, not of the value later passed to
    // save.
    switch (choiceEditor.getSelectedIndex())
    {
      case 0:
        child = ts.getTime();
        break;
      case 1:
        child = ts.getSequenceNumber();
        break;
      case 2:
        child = ts.getDateTime();
        break;
      default:
        break;
    }

    // makeFor picks an editor class to suit the chosen member's type.
    valueEditor = BWbFieldEditor.makeFor((BObject)child);
    // The links are re-added under the same names, lk3 and lk4, so that the next call can remove
    // them by name.
    linkTo("lk3", valueEditor, BWbPlugin.pluginModified,     setModified);
    linkTo("lk4", valueEditor, BWbPlugin.actionPerformed,    actionPerformed);

    editPane.add("editor", valueEditor);
    // The cx here is this class's own field, not a call context.
    valueEditor.loadValue((BObject)child, cx);

    // The summary now shows the selected member rather than the timestamp as a whole.
    String summaryStr = ((BObject)child).toString(cx);
    summary.setVisibleColumns(summaryStr.length());
    summary.setText(summaryStr);
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

//  Lexicon
  static Lexicon lex = UiLexicon.makeUiLexicon(BBacnetTimeStampFE.class);

//  Types
  static String lexTime  = lex.getText("bacnetTimeStamp.time");
  static String lexSequenceNumber = lex.getText("bacnetTimeStamp.sequenceNumber");
  static String lexDateTime  = lex.getText("bacnetTimeStamp.dateTime");


  private BExpandablePane expander;
  private BTextField      summary;
  private BGridPane       editPane;

  private BListDropDown choiceEditor = new BListDropDown();
  /**
   * Replaced on every call to doLoadValueEditor.
   */
  private BWbFieldEditor valueEditor;

  /**
   * The timestamp most recently passed to doLoadValue; doLoadValueEditor reads its members.
   */
  private BBacnetTimeStamp ts;
  private Context cx = null;

}
