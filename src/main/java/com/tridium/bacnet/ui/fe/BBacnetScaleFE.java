/*
 * Edits a BBacnetScale as a float-or-integer choice plus a text value. The drop-down list is
 * rebuilt so that index 0 is float and index 1 is integer, and every switch below relies on that
 * order. Loading selects the index from the scale's choice and shows the scale's text. Changing
 * the drop-down fires loadValueEditor, which rewrites the text in the newly chosen form. Saving
 * parses the text according to the selected index, calls setScale on the passed value, and returns
 * that same object.
 */
package com.tridium.bacnet.ui.fe;

import java.math.BigDecimal;

import javax.baja.bacnet.datatypes.BBacnetScale;
import javax.baja.sys.Action;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BListDropDown;
import javax.baja.ui.BTextField;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.text.BTextEditor;
import javax.baja.ui.util.UiLexicon;
import javax.baja.util.Lexicon;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;

/**
 * BacnetScaleFE.
 */
public class BBacnetScaleFE extends BWbFieldEditor
{
  /**
   * Goes through the action mechanism, which dispatches to doLoadValueEditor, so the reformat runs
   * as a framework action.
   */
  public void loadValueEditor() {invoke(loadValueEditor, null, null);}
  public static final Action loadValueEditor = newAction(0, null);

////////////////////////////////////////////////////////////////
// Class
////////////////////////////////////////////////////////////////

  /** Get the type for this instance. */
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBacnetScaleFE.class);

////////////////////////////////////////////////////////////////
// Construction
////////////////////////////////////////////////////////////////

  public BBacnetScaleFE()
  {
    editPane   = new BGridPane(2);
    editPane.setHalign(BHalign.left);

    // The list is emptied before adding so the indexes are exactly 0 for float and 1 for integer.
    choiceEditor.getList().removeAllItems();
    choiceEditor.getList().addItem(lexFloat);
    choiceEditor.getList().addItem(lexInt);

    editPane.add("choice", choiceEditor);
    linkTo("lk0", choiceEditor,  BListDropDown.valueModified,     setModified);
    linkTo("lk1", choiceEditor,  BListDropDown.actionPerformed,   actionPerformed);
    // The same valueModified event both marks the editor modified and reformats the text to the
    // new kind.
    linkTo("lk2", choiceEditor,  BListDropDown.valueModified,     loadValueEditor);

    editPane.add("value", valueEditor);
    linkTo("lk3", valueEditor,  BTextEditor.textModified,     setModified);

    setContent(editPane);
  }

  protected void doSetReadonly(boolean readonly)
  {
    choiceEditor.setDropDownEnabled(!readonly);
    valueEditor.setEditable(!readonly);
  }

  protected void doLoadValue(BObject value, Context cx) throws Exception
  {
    scale = (BBacnetScale)value;
    // This assumes getChoice returns 0 or 1, matching the list order set in the constructor.
    choiceEditor.setSelectedIndex(scale.getChoice());

    valueEditor.setText(scale.toString(cx));
  }

  protected BObject doSaveValue(BObject value, Context cx) throws Exception
  {
    BBacnetScale scale = (BBacnetScale)value;

    switch (choiceEditor.getSelectedIndex())
    {
      case 0:
        // A text that does not parse throws NumberFormatException and the save fails, and an empty
        // field is not turned into 0 here.
        scale.setScale(Double.parseDouble(valueEditor.getText()), cx);
        break;
      case 1:
        // Integer.parseInt rejects text such as "2.5", so the integer choice depends on
        // doLoadValueEditor having truncated the text first.
        scale.setScale(Integer.parseInt(valueEditor.getText()), cx);
        break;
      default:
        throw new IllegalArgumentException("Invalid scale type: " + choiceEditor.getSelectedIndex());
    }

    return scale;
  }

  public void doLoadValueEditor() throws Exception
  {
    String val = valueEditor.getText();

    // An empty field is treated as 0 so that switching kinds does not throw on blank text.
    if (val.length() == 0)
      val = "0";

    switch (choiceEditor.getSelectedIndex())
    {
      case 0:
      {
          // Normalises the text to double form, so "3" becomes "3.0".
          double doubleVal = Double.parseDouble(val);
          valueEditor.setText(String.valueOf(doubleVal));
          break;
      }
      case 1:
      {
          // Expands the number to plain digits and then drops everything from the decimal point.
          // For example, "12.75" becomes "12" and "-3.9" becomes "-3". A value outside int range,
          // such as "3e10", makes parseInt throw.
          val = new BigDecimal(val).toPlainString();
          int decPt = val.indexOf(".");

          if (decPt < 0)
            decPt = val.length();

          val = val.substring(0, decPt);

          // Text such as "1e5" was expanded to plain digits above, so the exponent is kept.
          int intVal = Integer.parseInt(val);
          valueEditor.setText(String.valueOf(intVal));
          break;
      }
      default:
        throw new IllegalArgumentException("Invalid scale type: " + choiceEditor.getSelectedIndex());
    }
  }
////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

//  Lexicon
  static Lexicon lex = UiLexicon.makeUiLexicon(BBacnetScaleFE.class);

//  Types
  static String lexFloat  = lex.getText("bacnetScale.float");
  static String lexInt = lex.getText("bacnetScale.int");


  private BGridPane       editPane;

  private BListDropDown choiceEditor = new BListDropDown();
  private BTextField valueEditor = new BTextField("", 15, true);

  private BBacnetScale scale;
}
