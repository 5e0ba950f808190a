/*
 * Contract for platform services that raise alarms: listeners register and unregister, records are
 * fired to them, and an acknowledgement returns a BBoolean.
 */
package com.tridium.platform.alarm;

import javax.baja.sys.BBoolean;
import javax.baja.sys.BInterface;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public interface BIAlarmablePlatformService
  extends BInterface
{
  /**
   * The type associated with this interface
   */
  Type TYPE = Sys.loadType(BIAlarmablePlatformService.class);

  /**
   * Facet keys under which alarm data such as message text, hyperlink and icon are stored.
   */
  String MSG_TEXT = "msgText";
  String SOURCE_NAME = "sourceName";
  String HYPERLINK_ORD = "hyperlinkOrd";
  String SOUND_FILE = "soundFile";
  String ICON = "icon";
  String P_ALARM_TYPE = "alarmType";

  void addPlatformServiceAlarmListener(PlatformServiceAlarmListener l);

  void removePlatformServiceAlarmListener(PlatformServiceAlarmListener l);

  void firePlatformServiceAlarmEvent(BPlatformServiceAlarmRecord alarmData);

  public BBoolean ackAlarm(BPlatformServiceAlarmRecord alarmData);
    
}
