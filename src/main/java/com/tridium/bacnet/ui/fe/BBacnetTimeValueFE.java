/*
 * Edits a BACnet time-value pair with two sub-editors in a grid: one made for BBacnetTime and a
 * BBacnetAnyFE for the value. Modifications and actions from either sub-editor are passed on as
 * this editor's own. Loading fills both sub-editors. Saving sets the time slot on the passed
 * object and copies the edited value into that object's existing value component, then returns the
 * same object.
 */
package com.tridium.bacnet.ui.fe;

import javax.baja.bacnet.BacnetConst;
import javax.baja.bacnet.datatypes.BBacnetTime;
import javax.baja.bacnet.datatypes.BBacnetTimeValue;
import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.pane.BGridPane;
import javax.baja.workbench.BWbPlugin;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;

/**
 * TimeValueFE.
 */
public class BBacnetTimeValueFE
  extends BWbFieldEditor implements BacnetConst
{

////////////////////////////////////////////////////////////////
// Class
////////////////////////////////////////////////////////////////

    /** Get the type for this instance. */
    public Type getType() { return TYPE; }
    public static final Type TYPE = Sys.loadType(BBacnetTimeValueFE.class);

////////////////////////////////////////////////////////////////
// Construction
////////////////////////////////////////////////////////////////

  public BBacnetTimeValueFE()
  {
    editPane.add("time", timeEditor);
    editPane.add("value", valueEditor);

    // Edits in either sub-editor mark this editor modified and forward their action events.
    linkTo("lk0", timeEditor, BWbPlugin.pluginModified, setModified);
    linkTo("lk1", timeEditor, BWbPlugin.actionPerformed, actionPerformed);
    linkTo("lk2", valueEditor, BWbPlugin.pluginModified, setModified);
    linkTo("lk3", valueEditor, BWbPlugin.actionPerformed, actionPerformed);

    setContent(editPane);
  }

  protected void doSetReadonly(boolean readonly)
  {
    // Read-only state is passed straight through to both sub-editors.
    timeEditor.setReadonly(readonly);
    valueEditor.setReadonly(readonly);
  }

  protected void doLoadValue(BObject value, Context cx) throws Exception
  {
    BBacnetTimeValue tv = (BBacnetTimeValue)value;

    // Called on the time-value before its time and value are read, with Integer.MAX_VALUE as the
    // argument.
    tv.lease(Integer.MAX_VALUE);

    timeEditor.loadValue(tv.getTime(), cx);
    valueEditor.loadValue(tv.getValue(), cx);
  }

  protected BObject doSaveValue(BObject value, Context cx) throws Exception
  {
    BBacnetTimeValue tv = (BBacnetTimeValue)value;

    BValue time  = (BValue)timeEditor.saveValue(cx);
    // The time is replaced as a whole through its slot.
    tv.set(BBacnetTimeValue.time, time, cx);

    BValue saved = (BValue)valueEditor.saveValue(cx);
    // The value is not replaced. The saved value is copied into the existing value component with
    // copyFrom, so the time-value keeps the same component instance.
    tv.getValue().copyFrom((BComponent)saved, cx);

    return tv;
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  private BGridPane editPane = new BGridPane(3);
  /**
   * The time editor is chosen by makeFor from the BBacnetTime type when the field editor is
   * constructed.
   */
  private BWbFieldEditor timeEditor = BWbFieldEditor.makeFor(BBacnetTime.DEFAULT);
  private BBacnetAnyFE valueEditor = new BBacnetAnyFE();
}
