package com.tridium.videoDriver.alarm;

import javax.baja.alarm.BAlarmRecord;
import javax.baja.sys.BInterface;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Interface that is implemented and exposed by components that monitor video alarms and start recording them
 *
 */
public interface BIVideoAlarmRecorder extends BInterface {

  /**
   * Type handle used to find recorder components by interface; startRecordingAlarm receives the
   * full alarm record so the implementer picks the cameras.
   */
  public static final Type TYPE = Sys.loadType(BIVideoAlarmRecorder.class);

  /**
   * Tell this alarm video recorder that there is an alarm to start recording the cameras involved
   */
  void startRecordingAlarm(BAlarmRecord alarmRecord);
}
