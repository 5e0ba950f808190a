// Stand-in for the power module's power monitor platform service (com.tridium.platPower, a module not in
// this tree): whether primary power is present, the battery, its last test and alarm settings, and the
// shutdown delay. The stand-in host has no power board: nothing changes the values but an edit.
package com.tridium.platPower;

import com.tridium.platform.BPlatformService;
import com.tridium.platform.alarm.BPlatformAlarmSupport;

import javax.baja.sys.BAbsTime;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BPowerMonitorPlatformService
  extends BPlatformService
{
  public static final Property primaryPowerPresent = newProperty(0, true, null);
  public boolean getPrimaryPowerPresent() { return getBoolean(primaryPowerPresent); }
  public void setPrimaryPowerPresent(boolean v) { setBoolean(primaryPowerPresent, v, null); }
  public static final Property shutdownDelay = newProperty(0, BRelTime.makeMinutes(1), null);
  public BRelTime getShutdownDelay() { return (BRelTime)get(shutdownDelay); }
  public void setShutdownDelay(BRelTime v) { set(shutdownDelay, v, null); }
  public static final Property powerAlarmSupport = newProperty(0, new BPlatformAlarmSupport(), null);
  public BPlatformAlarmSupport getPowerAlarmSupport() { return (BPlatformAlarmSupport)get(powerAlarmSupport); }
  public void setPowerAlarmSupport(BPlatformAlarmSupport v) { set(powerAlarmSupport, v, null); }
  public static final Property battery = newProperty(0, new BNimhBattery(), null);
  public BBattery getBattery() { return (BBattery)get(battery); }
  public void setBattery(BBattery v) { set(battery, v, null); }
  public static final Property batteryGood = newProperty(0, true, null);
  public boolean getBatteryGood() { return getBoolean(batteryGood); }
  public void setBatteryGood(boolean v) { setBoolean(batteryGood, v, null); }
  public static final Property timeOfLastTest = newProperty(0, BAbsTime.NULL, null);
  public BAbsTime getTimeOfLastTest() { return (BAbsTime)get(timeOfLastTest); }
  public void setTimeOfLastTest(BAbsTime v) { set(timeOfLastTest, v, null); }
  public static final Property batteryAlarmSupport = newProperty(0, new BPlatformAlarmSupport(), null);
  public BPlatformAlarmSupport getBatteryAlarmSupport() { return (BPlatformAlarmSupport)get(batteryAlarmSupport); }
  public void setBatteryAlarmSupport(BPlatformAlarmSupport v) { set(batteryAlarmSupport, v, null); }

  @Override
  public Type[] getServiceTypes() { return new Type[] { TYPE }; }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BPowerMonitorPlatformService.class);
}
