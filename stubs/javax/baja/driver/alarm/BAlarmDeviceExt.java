// Stand-in for the driver framework's alarm extension (javax.baja.driver.alarm): the part of a
// device that alarms are routed to (routeAlarm) and acknowledged through (ackAlarm), with the time
// the device last sent alarms here.
package javax.baja.driver.alarm;

import javax.baja.alarm.BAlarmRecord;
import javax.baja.driver.BDeviceExt;
import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BBoolean;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public abstract class BAlarmDeviceExt
  extends BDeviceExt
  implements javax.baja.alarm.BIAlarmSource
{
  /** The alarm class the device's alarms are routed to here. */
  public static final Property alarmClass = newProperty(0, "defaultAlarmClass", null);
  public String getAlarmClass() { return getString(alarmClass); }
  public void setAlarmClass(String v) { setString(alarmClass, v, null); }

  public static final Property lastReceivedTime = newProperty(Flags.READONLY, BAbsTime.NULL, null);
  public BAbsTime getLastReceivedTime() { return (BAbsTime)get(lastReceivedTime); }
  public void setLastReceivedTime(BAbsTime v) { set(lastReceivedTime, v, null); }

  /** Send the alarm to the device. */
  public static final Action routeAlarm = newAction(Flags.HIDDEN, new BAlarmRecord(), null);
  public void routeAlarm(BAlarmRecord alarm) { invoke(routeAlarm, alarm, null); }

  /** Acknowledge the alarm on the device; true when it took the ack. */
  public static final Action ackAlarm = newAction(Flags.HIDDEN, new BAlarmRecord(), null);
  public BBoolean ackAlarm(BAlarmRecord alarm) { return (BBoolean)invoke(ackAlarm, alarm, null); }

  public abstract void doRouteAlarm(BAlarmRecord alarm) throws Exception;
  public abstract BBoolean doAckAlarm(BAlarmRecord alarm) throws Exception;

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAlarmDeviceExt.class);
}
