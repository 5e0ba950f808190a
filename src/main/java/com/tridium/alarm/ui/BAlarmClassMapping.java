package com.tridium.alarm.ui;

import javax.baja.naming.SlotPath;
import javax.baja.sys.BComponent;
import javax.baja.sys.BString;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BAlarmClassMapping
 */
public class BAlarmClassMapping
  extends BComponent
{

  /*-
  class BAlarmClassMapping
  {
    properties
    {
      alarmClassDefinitions: BComponent
      {
        "AlarmClass to AlarmClassDef mapping info"
      }

      alarmClassDefMapping: BComponent
      {
        "AlarmClass to AlarmClassDef mapping info"
      }
    }
  }
  -*/

  /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
/*@ $com.tridium.alarm.ui.BAlarmClassMapping(1066512189)1.0$ @*/

  //region Property "alarmClassDefinitions"

  /**
   * Slot for the {@code alarmClassDefinitions} property.
   * AlarmClass to AlarmClassDef mapping info
   * @see #getAlarmClassDefinitions
   * @see #setAlarmClassDefinitions
   */
  public static final Property alarmClassDefinitions = newProperty(4, new BComponent(), null);

  /**
   * Get the {@code alarmClassDefinitions} property.
   * AlarmClass to AlarmClassDef mapping info
   * @see #alarmClassDefinitions
   */
  public BComponent getAlarmClassDefinitions() { return (BComponent)get(alarmClassDefinitions); }

  /**
   * Set the {@code alarmClassDefinitions} property.
   * AlarmClass to AlarmClassDef mapping info
   * @see #alarmClassDefinitions
   */
  public void setAlarmClassDefinitions(BComponent v) { set(alarmClassDefinitions, v, null); }

  //endregion Property "alarmClassDefinitions"

  //region Property "alarmClassDefMapping"

  /**
   * Slot for the {@code alarmClassDefMapping} property.
   * AlarmClass to AlarmClassDef mapping info
   * @see #getAlarmClassDefMapping
   * @see #setAlarmClassDefMapping
   */
  public static final Property alarmClassDefMapping = newProperty(4, new BComponent(), null);

  /**
   * Get the {@code alarmClassDefMapping} property.
   * AlarmClass to AlarmClassDef mapping info
   * @see #alarmClassDefMapping
   */
  public BComponent getAlarmClassDefMapping() { return (BComponent)get(alarmClassDefMapping); }

  /**
   * Set the {@code alarmClassDefMapping} property.
   * AlarmClass to AlarmClassDef mapping info
   * @see #alarmClassDefMapping
   */
  public void setAlarmClassDefMapping(BComponent v) { set(alarmClassDefMapping, v, null); }

  //endregion Property "alarmClassDefMapping"

  //region Type

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAlarmClassMapping.class);

  //endregion Type

  /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
////////////////////////////////////////////////////////////////
// Functions
////////////////////////////////////////////////////////////////
  
  public BAlarmClassDef getAlarmClassDefFor(String alarmClassName)
  {    
    // The mapping holds one slot per alarm class name, and each slot's value is the name of a
    // definition slot.
    BComponent defMap = getAlarmClassDefMapping();
    BString defName = (BString)defMap.get(alarmClassName);
    
    // Unmapped classes get the shared default definition, whose ords are all null.
    if (defName == null)
      return BAlarmClassDef.DEFAULT;
    
    BComponent defsMap = getAlarmClassDefinitions();  
    // The definition name is slot-escaped before lookup, so names with characters outside slot
    // syntax still match their escaped slot. A missing definition returns whatever get yields,
    // which the cast does not turn into DEFAULT.
    return (BAlarmClassDef)defsMap.get(SlotPath.escape(defName.toString()));
  }
}
