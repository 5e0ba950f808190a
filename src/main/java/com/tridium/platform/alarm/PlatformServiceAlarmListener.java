package com.tridium.platform.alarm;

/**
 * PlatformServiceAlarmListener receives the alarm records that an alarmable
 * platform service raises (through its BPlatformAlarmProxy).
 */
public interface PlatformServiceAlarmListener
{
  void platformServiceAlarm(BPlatformServiceAlarmRecord record);
}
