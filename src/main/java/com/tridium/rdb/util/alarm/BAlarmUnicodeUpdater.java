package com.tridium.rdb.util.alarm;

import com.tridium.rdb.util.BRdbmsUpdater;

import javax.baja.job.BJob;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Unicode updates for the alarm database
 * 
 */
public class BAlarmUnicodeUpdater extends BRdbmsUpdater
{

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  //////////////////////////////////////////////////////////////////
  // Property "alarmTableName"
  //////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code alarmTableName} property.
   * Table name to use
   * @see com.tridium.rdb.util.alarm.BAlarmUnicodeUpdater#getAlarmTableName
   * @see com.tridium.rdb.util.alarm.BAlarmUnicodeUpdater#setAlarmTableName
   */
  public static final Property alarmTableName = newProperty(0, "AlarmRecord", null);

  /**
   * Get the {@code alarmTableName} property.
   * Table name to use
   * @see com.tridium.rdb.util.alarm.BAlarmUnicodeUpdater#alarmTableName
   */
  public String getAlarmTableName() { return getString(alarmTableName); }

  /**
   * Set the {@code alarmTableName} property.
   * Table name to use
   * @see com.tridium.rdb.util.alarm.BAlarmUnicodeUpdater#alarmTableName
   */
  public void setAlarmTableName(String v) { setString(alarmTableName, v, null); }

  //////////////////////////////////////////////////////////////////
  // Type
  //////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAlarmUnicodeUpdater.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  protected BJob getUpdateJob() { return new BAlarmUnicodeUpdateJob(this); }
}
