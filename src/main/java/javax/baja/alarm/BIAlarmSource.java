package javax.baja.alarm;

import javax.baja.sys.BBoolean;

/**
 * BIAlarmSource is a component whose alarms are acknowledged through it.
 */
public interface BIAlarmSource
{
  /** Acknowledges the alarm; true when it was acknowledged now. */
  BBoolean ackAlarm(BAlarmRecord record);
}
