package com.tridium.platform.alarm;

import javax.baja.naming.BOrd;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BFacets;
import javax.baja.sys.BStruct;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BUuid;

public class BPlatformServiceAlarmRecord
  extends BStruct
{
 /**
  * Every record gets a new UUID, even one that is built empty and then filled in.
  */
 public BPlatformServiceAlarmRecord()
 {
   setUuid(BUuid.make());
 }
 
/**
 * Constructor that fills in all field of the alarm record.
 * The UUID is generated afresh in this constructor as well.
 * The timestamp is set to BAbsTime.now().
 * 
 * @param source of the alarm, the BOrd to its slot
 * @param alarmClass for this record.
 * @param sourceState of the alarm
 * @param alarmData the related meta data from the PlatformAlarmSupport
 */
 public BPlatformServiceAlarmRecord(BOrd source, String alarmClass,
                                    BPlatformServiceSourceState sourceState,
                                    BFacets alarmData)
 {
  setUuid(BUuid.make());
  setSource(source);
  setAlarmClass(alarmClass);
  setSourceState(sourceState);
  // The timestamp is taken at construction. BPlatformAlarmSupport compares it exactly to find out
  // whether an ack refers to the latest alarm.
  setTimestamp(BAbsTime.now());
  setAlarmData(alarmData);
 }
 
 /////////////////////////////////////////////////////////////////
 // Type Def
 /////////////////////////////////////////////////////////////////
  /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

////////////////////////////////////////////////////////////////
// Property "uuid"
////////////////////////////////////////////////////////////////
  
/**
 * Slot for the <code>uuid</code> property.
 * @see #getUuid
 * @see #setUuid
 */
public static final Property uuid = newProperty(0, BUuid.make(), null);
  
/**
 * Get the <code>uuid</code> property.
 * @see #uuid  
 */
public BUuid getUuid() { return (BUuid)get(uuid); }
  
/**
 * Set the <code>uuid</code> property.
 * @see #uuid
 */
public void setUuid(BUuid v) { set(uuid, v, null); }

////////////////////////////////////////////////////////////////
// Property "source"
////////////////////////////////////////////////////////////////

/**
 * Slot for the <code>source</code> property.
 * @see #getSource
 * @see #setSource
 */
public static final Property source = newProperty(0, BOrd.DEFAULT, null);

/**
 * Get the <code>source</code> property.
 * @see #source
 */
public BOrd getSource() { return (BOrd)get(source); }

/**
 * Set the <code>source</code> property.
 * @see #source
 */
public void setSource(BOrd v) { set(source, v, null); }

////////////////////////////////////////////////////////////////
// Property "alarmClass"
////////////////////////////////////////////////////////////////

/**
 * Slot for the <code>alarmClass</code> property.
 * @see #getAlarmClass
 * @see #setAlarmClass
 */
public static final Property alarmClass = newProperty(0, "defaultAlarmClass", null);

/**
 * Get the <code>alarmClass</code> property.
 * @see #alarmClass
 */
public String getAlarmClass() { return getString(alarmClass); }

/**
 * Set the <code>alarmClass</code> property.
 * @see #alarmClass
 */
public void setAlarmClass(String v) { setString(alarmClass, v, null); }

////////////////////////////////////////////////////////////////
// Property "sourceState"
////////////////////////////////////////////////////////////////

/**
 * Slot for the <code>sourceState</code> property.
 * @see #getSourceState
 * @see #setSourceState
 */
public static final Property sourceState = newProperty(0, BPlatformServiceSourceState.offnormal, null);

/**
 * Get the <code>sourceState</code> property.
 * @see #sourceState
 */
public BPlatformServiceSourceState getSourceState() { return (BPlatformServiceSourceState)get(sourceState); }

/**
 * Set the <code>sourceState</code> property.
 * @see #sourceState
 */
public void setSourceState(BPlatformServiceSourceState v) { set(sourceState, v, null); }

////////////////////////////////////////////////////////////////
// Property "timestamp"
////////////////////////////////////////////////////////////////

/**
 * Slot for the <code>timestamp</code> property.
 * @see #getTimestamp
 * @see #setTimestamp
 */
public static final Property timestamp = newProperty(0, BAbsTime.NULL, null);

/**
 * Get the <code>timestamp</code> property.
 * @see #timestamp
 */
public BAbsTime getTimestamp() { return (BAbsTime)get(timestamp); }

/**
 * Set the <code>timestamp</code> property.
 * @see #timestamp
 */
public void setTimestamp(BAbsTime v) { set(timestamp, v, null); }

////////////////////////////////////////////////////////////////
// Property "alarmData"
////////////////////////////////////////////////////////////////

/**
 * Slot for the <code>alarmData</code> property.
 * @see #getAlarmData
 * @see #setAlarmData
 */
public static final Property alarmData = newProperty(0, BFacets.DEFAULT, null);

/**
 * Get the <code>alarmData</code> property.
 * @see #alarmData  
 */
public BFacets getAlarmData() { return (BFacets)get(alarmData); }

/**
 * Set the <code>alarmData</code> property.
 * @see #alarmData
 */
public void setAlarmData(BFacets v) { set(alarmData, v, null); }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

public Type getType() { return TYPE; }
public static final Type TYPE = Sys.loadType(BPlatformServiceAlarmRecord.class);
  /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
}
