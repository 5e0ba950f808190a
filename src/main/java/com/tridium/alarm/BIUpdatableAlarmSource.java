package com.tridium.alarm;

import javax.baja.alarm.BAlarmRecord;
import javax.baja.alarm.BIAlarmSource;

/**
 * An alarm source that also takes updates of alarms it raised (such as a changed alarm from
 * another station).
 */
public interface BIUpdatableAlarmSource
  extends BIAlarmSource
{
  void doUpdateAlarm(BAlarmRecord alarm) throws Exception;
}
