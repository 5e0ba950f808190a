package com.tridium.bacnet.ui.fe;

import javax.baja.bacnet.datatypes.BBacnetNull;
import javax.baja.bacnet.datatypes.BBacnetPriorityValue;
import javax.baja.bacnet.datatypes.BBacnetUnsigned;
import javax.baja.bacnet.enums.BBacnetBinaryPv;
import javax.baja.sys.Action;
import javax.baja.sys.BDouble;
import javax.baja.sys.BFloat;
import javax.baja.sys.BObject;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.BasicContext;
import javax.baja.sys.Context;
import javax.baja.sys.NoSuchSlotException;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BListDropDown;
import javax.baja.ui.pane.BGridPane;
import javax.baja.workbench.BWbPlugin;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;

/**
 * BacnetPriorityValueFE
 */
public class BBacnetPriorityValueFE
  extends BWbFieldEditor
{



///////////////////////////////////////////////////////////////
// Class
///////////////////////////////////////////////////////////////

  /*-
  class BacnetPriorityValueFE {
  actions {
  loadValueEditor()
  }
  }
  -*/
/*-begin-BacnetPriorityValueFE-*/

////////////////////////////////////////////////////////////////
// Actions
////////////////////////////////////////////////////////////////

  public static final Action loadValueEditor = newAction(0, null);

  /**
   * Invoke the loadValueEditor action.
   */
  public void loadValueEditor() { invoke(loadValueEditor, null, null); }

  ////////////////////////////////////////////////////////////////
  // Type
  ////////////////////////////////////////////////////////////////

  @Override
  public Type getType() {return TYPE;}
  public static final Type TYPE = Sys.loadType(BBacnetPriorityValueFE.class);

/*-end-BacnetPriorityValueFE-*/

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  public BBacnetPriorityValueFE()
  {
    // fill in the Choice editor with the proper list of choices

    ce.getList().removeAllItems();
    // The list position becomes getSelectedIndex, so it must line up with the *_INDEX constants.
    for (String choice : PV)
    {
      ce.getList().addItem(choice);
    }

    editPane.add("choice", ce);
    editPane.add("value", ve);

    // listen for Choice editor changes
    linkTo("lk0", ce, BListDropDown.valueModified, setModified);
    linkTo("lk1", ce, BListDropDown.actionPerformed, actionPerformed);
    // Choosing a type rebuilds the value editor for that type.
    linkTo("lk2", ce, BListDropDown.valueModified, loadValueEditor);

    setContent(editPane);
  }

  @Override
  protected void doSetReadonly(boolean readonly)
  {
    ce.setDropDownEnabled(!readonly);
    ve.setReadonly(readonly);
  }

////////////////////////////////////////////////////////////////
// FieldEditor
////////////////////////////////////////////////////////////////

  @Override
  protected void doLoadValue(BObject value, Context cx)
    throws Exception
  {
    // Kept so doLoadValueEditor can take the loaded value when the choice is set during load.
    pv = (BBacnetPriorityValue) value;

    // Mark the field with the load marker while the choice is selected, so that
    // doLoadValueEditor() keeps the loaded value instead of making a new default one.
    this.cx = load;

    // fill in the Choice Editor properly
    ce.setSelectedItem(pv.choiceName());
    // Cleared after the selection, so later user-driven changes build a fresh default value.
    this.cx = null;
  }

  @Override
  protected BObject doSaveValue(BObject value, Context cx)
    throws Exception
  {
    pv = (BBacnetPriorityValue) value;

    // The editor's value is written into the passed priority value, which is changed in place and
    // returned.
    BValue v = (BValue) ve.saveValue(cx);
    pv.setPriorityValue(v, cx);

    return pv;
  }

/*-begin-BacnetPriorityValueFE-supplemental-*/

///////////////////////////////////////////////////////////////
// Actions
///////////////////////////////////////////////////////////////

  public void doLoadValueEditor() {
    // remove the old ValueEditor, if any

    try {
      // On the first rebuild there is no link yet, and the exception is swallowed.
      editPane.remove("value");
      remove("lk3");
      remove("lk4");
    } catch (NoSuchSlotException x) {
      // it may not have existed yet
    }

    // create a new valueEditor of the proper type
    Object value = pv.getValue();

    // the choice was changed by the user: start from a default value of the new type
    if (cx != load) {
      // Any index without a case, including CONSTRUCTED_INDEX, throws.
      switch (ce.getSelectedIndex()) {
        case NULL_INDEX    : value = BBacnetNull.DEFAULT;
          break;
        case REAL_INDEX    : value = BFloat.DEFAULT;
          break;
        case DOUBLE_INDEX  : value = BDouble.DEFAULT;
          break;
        case BINARY_INDEX  : value = BBacnetBinaryPv.DEFAULT;
          break;
        case INTEGER_INDEX : value = BBacnetUnsigned.DEFAULT;
          break;
        case STRING_INDEX  : value = BString.DEFAULT;
          break;
        default : throw new IllegalStateException("Invalid/unsupported PriorityValue choice!");
      }
    }

    // No context is passed, so the editor is picked from the value's type alone.
    ve = BWbFieldEditor.makeFor((BObject) value);
    linkTo("lk3", ve, BWbPlugin.pluginModified, setModified);
    linkTo("lk4", ve, BWbPlugin.actionPerformed, actionPerformed);

    editPane.add("value", ve);
    // cx here is either the load marker during doLoadValue or null after a user change.
    ve.loadValue((BObject) value, cx);

    // restore cx to null so if doLoadValueEditor is called, we know it was
    // explicitly called by the user so we can give it a new value
    cx = null;
  }

///////////////////////////////////////////////////////////////
// Attributes
///////////////////////////////////////////////////////////////

  private BGridPane editPane = new BGridPane(2);
  // The selector for the proper choice
  private BListDropDown ce = new BListDropDown();
  // The valueEditor for the value itself
  private BWbFieldEditor ve = new BBacnetNullFE();

  private BBacnetPriorityValue pv;
  /**
   * Only ever null or the load marker.
   */
  private Context cx = null;

  // order must match the *_INDEX constants below
  private static String[] PV =
   {
     "NULL",
     "Real",
     "Double",
     "Binary",
     "Integer",
     "String",
   };

  private static final int NULL_INDEX    = 0;
  private static final int REAL_INDEX    = 1;
  private static final int DOUBLE_INDEX  = 2;
  private static final int BINARY_INDEX  = 3;
  private static final int INTEGER_INDEX = 4;
  private static final int STRING_INDEX  = 5;
  private static final int CONSTRUCTED_INDEX    = 6;

  /**
   * Compared by identity in doLoadValueEditor. toString only gives it a readable name.
   */
  private static final Context load = new BasicContext() { public String toString() { return "PValFE.load"; } };

/*-end-BacnetPriorityValueFE-supplemental-*/
}
