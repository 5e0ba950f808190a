/*
 * Edits an event-type ordinal stored as a BInteger using a frozen enum drop-down, and reshapes the
 * slots of the enclosing BBacnetEventParameter to match the chosen type. doLoadValue turns the
 * integer into a BBacnetEventType, shows it, and finds the parameter by walking up the widget
 * tree. doSaveValue turns the selection back into its ordinal. Each change in the enum editor
 * fires eventTypeChanged; its handler calls updateSlots, which removes the noWrite slots and then
 * adds that type's slots through BacUtil.setOrAdd.
 */
package com.tridium.bacnet.ui.fe;

import com.tridium.bacnet.BacUtil;
import com.tridium.workbench.fieldeditors.BFrozenEnumFE;
import com.tridium.workbench.util.WbUtil;

import javax.baja.bacnet.BacnetConst;
import javax.baja.bacnet.datatypes.BBacnetBitString;
import javax.baja.bacnet.datatypes.BBacnetDeviceObjectPropertyReference;
import javax.baja.bacnet.datatypes.BBacnetEventParameter;
import javax.baja.bacnet.datatypes.BBacnetListOf;
import javax.baja.bacnet.datatypes.BBacnetPropertyStates;
import javax.baja.bacnet.datatypes.BBacnetUnsigned;
import javax.baja.bacnet.enums.BBacnetEventType;
import javax.baja.bacnet.enums.BBacnetLifeSafetyState;
import javax.baja.sys.Action;
import javax.baja.sys.BBlob;
import javax.baja.sys.BFacets;
import javax.baja.sys.BFloat;
import javax.baja.sys.BInteger;
import javax.baja.sys.BObject;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.units.BUnit;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;

/**
 * BacnetEventTypeFE is like an EnumFE, except that it sets slots
 * on the parent BacnetEventParameter.
 */
public class BBacnetEventTypeFE
  extends BWbFieldEditor implements BacnetConst
{

//////////////////////////////////////////////////////////////////////////
// Define Actions
//////////////////////////////////////////////////////////////////////////

/*-begin-BacnetEventTypeFE-*/

  /*-
  class BacnetEventTypeFE
  {
    properties
    {
    }

     actions
     {
     eventTypeChanged()
     }
  }
  -*/

////////////////////////////////////////////////////////////////
// Action
////////////////////////////////////////////////////////////////

  public static final Action eventTypeChanged = newAction(0, null);

  /**
   * Invoke the eventTypeChanged action.
   */
  public void eventTypeChanged() { invoke(eventTypeChanged, null, null); }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBacnetEventTypeFE.class);

/*-end-BacnetEventTypeFE-*/

//////////////////////////////////////////////////////////////////////////
// Constructor
//////////////////////////////////////////////////////////////////////////

  public BBacnetEventTypeFE()
  {
    // The frozen enum editor is the whole visible content.
    setContent(eventTypeFE);

    // Both links fire on the inner editor's setModified: one marks this editor modified, the other
    // runs eventTypeChanged so the parameter's slots follow every new selection.
    linkTo("lk0", eventTypeFE, setModified, setModified);
    linkTo("lk2", eventTypeFE, setModified, eventTypeChanged);
  }

//////////////////////////////////////////////////////////////////////////
// FieldEditor
//////////////////////////////////////////////////////////////////////////

  protected void doLoadValue(BObject value, Context cx)
  {
    // The stored integer is the event-type ordinal, so 5 loads as the type at ordinal 5.
    eventType = BBacnetEventType.make(((BInteger) value).getInt());
    eventTypeFE.loadValue(eventType);
    // The parameter is looked up on each load; while it is null, doEventTypeChanged skips slot
    // updates.
    parameter =
      (BBacnetEventParameter) WbUtil.findAncenstorViaWidgetTree(this, BBacnetEventParameter.TYPE);
  }

  protected BObject doSaveValue(BObject value, Context cx)
    throws Exception
  {
    // The inner editor's result is kept in eventType before its ordinal is returned as a BInteger.
    eventType = (BBacnetEventType) eventTypeFE.saveValue(cx);
    return BInteger.make(eventType.getOrdinal());
  }

  public void doEventTypeChanged()
    throws Exception
  {
    if (parameter != null)
    {
      // This uses the inner editor's current selection rather than the last saved value, so the
      // slots change as soon as a type is picked.
      updateSlots(parameter, (BBacnetEventType) eventTypeFE.saveValue(null));
    }
  }

//////////////////////////////////////////////////////////////////////////
// Slots
//////////////////////////////////////////////////////////////////////////

  public void updateSlots(BBacnetEventParameter param, BBacnetEventType type) {
    // Slots from the previous type are cleared first; otherwise switching from type 5 to type 1
    // would leave lowLimit, highLimit and deadband behind.
    param.removeAll(noWrite);

    // case values are BacnetEventType ordinals
    switch (type.getOrdinal()) {
      // Ordinals with no case (6, 12 to 16, and anything above 17) fall through to default, so the
      // removal above is the only change.
      case 0 :
        // Most types start with a timeDelay unsigned of 0 whose int facets carry the second unit.
        addProp("timeDelay", BBacnetUnsigned.make(0L), BFacets.makeInt(BUnit.getUnit("second")));
        addProp("bitmask", BBacnetBitString.DEFAULT);
        // List slots are created empty but typed by their element, here bit strings.
        BBacnetListOf lo = new BBacnetListOf(BBacnetBitString.TYPE);
        addProp("listOfBitstringValues", lo);
        break;

      case 1 :
        addProp("timeDelay", BBacnetUnsigned.make(0L), BFacets.makeInt(BUnit.getUnit("second")));
        BBacnetListOf cosv = new BBacnetListOf(BBacnetPropertyStates.TYPE);
        addProp("listOfValues", cosv);
        break;

      case 2 :
        addProp("timeDelay", BBacnetUnsigned.make(0L), BFacets.makeInt(BUnit.getUnit("second")));
        // covCriteria is added as a plain integer 0.
        addProp("covCriteria", BInteger.make(0));
        break;

      case 3 :
        addProp("timeDelay", BBacnetUnsigned.make(0L), BFacets.makeInt(BUnit.getUnit("second")));
        addProp("feedbackPropertyReference", new BBacnetDeviceObjectPropertyReference());
        break;

      case 4 :
        addProp("timeDelay", BBacnetUnsigned.make(0L), BFacets.makeInt(BUnit.getUnit("second")));
        addProp("setpointReference", new BBacnetDeviceObjectPropertyReference());
        // Case 4 pairs a setpoint reference with float difference limits and a deadband.
        addProp("lowDiffLimit", BFloat.DEFAULT);
        addProp("highDiffLimit", BFloat.DEFAULT);
        addProp("deadband", BFloat.DEFAULT);
        break;

      case 5 :
        addProp("timeDelay", BBacnetUnsigned.make(0L), BFacets.makeInt(BUnit.getUnit("second")));
        addProp("lowLimit", BFloat.DEFAULT);
        addProp("highLimit", BFloat.DEFAULT);
        addProp("deadband", BFloat.DEFAULT);
        break;

      case 7 :
        // Cases 7 and 10 add the same two unsigned counters and no timeDelay.
        addProp("notificationThreshold", BBacnetUnsigned.make(0L));
        addProp("previousNotificationCount", BBacnetUnsigned.make(0L));
        break;

      case 8 :
        addProp("timeDelay", BBacnetUnsigned.make(0L), BFacets.makeInt(BUnit.getUnit("second")));
        // Both alarm-value lists in case 8 hold BBacnetLifeSafetyState elements.
        addProp("listOfLifeSafetyAlarmValues",
          new BBacnetListOf(BBacnetLifeSafetyState.TYPE));
        addProp("listOfAlarmValues",
          new BBacnetListOf(BBacnetLifeSafetyState.TYPE));
        addProp("modePropertyReference",
          new BBacnetDeviceObjectPropertyReference());
        break;

      case 9 :
        addProp("vendorId", BBacnetUnsigned.make(0L));
        addProp("extendedEventType", BBacnetUnsigned.make(0L));
        // Case 9 holds its parameters as a default blob next to the vendor and extended event type
        // numbers.
        addProp("parameters", BBlob.DEFAULT);
        break;

      case 10 :
        addProp("notificationThreshold", BBacnetUnsigned.make(0L));
        addProp("previousNotificationCount", BBacnetUnsigned.make(0L));
        break;

      case 11 :
        addProp("timeDelay", BBacnetUnsigned.make(0L), BFacets.makeInt(BUnit.getUnit("second")));
        // Case 11 reuses the names lowLimit and highLimit from case 5, but with unsigned values
        // instead of floats.
        addProp("lowLimit", BBacnetUnsigned.make(0L));
        addProp("highLimit", BBacnetUnsigned.make(0L));
        break;

      case 17 :
        addProp("timeDelay", BBacnetUnsigned.make(0L), BFacets.makeInt(BUnit.getUnit("second")));
        // Case 17 keeps its alarm values as a list of strings.
        BBacnetListOf ao = new BBacnetListOf(BString.TYPE);
        addProp("listOfAlarmValues", ao);
        break;

      default :
        break;
    }
  }

//////////////////////////////////////////////////////////////////////////
// Utils
//////////////////////////////////////////////////////////////////////////

  private void addProp(String name, BValue v) {
    addProp(name, v, null);
  }
  private void addProp(String name, BValue v, BFacets f) {
    // Sets or adds the slot on the parameter field with the given value, flag value 0, the facets
    // (null in the two-argument form) and noWrite, which is the same value removeAll receives in
    // updateSlots.
    BacUtil.setOrAdd(parameter, name, v, 0, f, noWrite);
  }

//////////////////////////////////////////////////////////////////////////
// Attributes
//////////////////////////////////////////////////////////////////////////

  private BBacnetEventParameter parameter;
  private BBacnetEventType eventType;

  /**
   * Holds the selection; doLoadValue loads it from the ordinal, and both save and
   * doEventTypeChanged read it.
   */
  private BFrozenEnumFE eventTypeFE = new BFrozenEnumFE();

}
