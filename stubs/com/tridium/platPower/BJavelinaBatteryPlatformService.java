// Stand-in for the power module's battery and UPS platform service of one controller (com.tridium.platPower,
// a module not in this tree): primary power, a NiMH battery, an optional sealed lead-acid battery, an
// optional UPS and its battery, their tests and alarm settings, and the shutdown delay. The stand-in
// host has no power board: nothing changes the values but an edit.
package com.tridium.platPower;

import com.tridium.platform.BPlatformService;
import com.tridium.platform.alarm.BPlatformAlarmSupport;

import javax.baja.sys.BAbsTime;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BJavelinaBatteryPlatformService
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
  public static final Property nimhBattery = newProperty(0, new BNimhBattery(), null);
  public BBattery getNimhBattery() { return (BBattery)get(nimhBattery); }
  public void setNimhBattery(BBattery v) { set(nimhBattery, v, null); }
  public static final Property nimhBatteryGood = newProperty(0, true, null);
  public boolean getNimhBatteryGood() { return getBoolean(nimhBatteryGood); }
  public void setNimhBatteryGood(boolean v) { setBoolean(nimhBatteryGood, v, null); }
  public static final Property nimhBatteryTimeOfLastTest = newProperty(0, BAbsTime.NULL, null);
  public BAbsTime getNimhBatteryTimeOfLastTest() { return (BAbsTime)get(nimhBatteryTimeOfLastTest); }
  public void setNimhBatteryTimeOfLastTest(BAbsTime v) { set(nimhBatteryTimeOfLastTest, v, null); }
  public static final Property nimhBatteryAlarmSupport = newProperty(0, new BPlatformAlarmSupport(), null);
  public BPlatformAlarmSupport getNimhBatteryAlarmSupport() { return (BPlatformAlarmSupport)get(nimhBatteryAlarmSupport); }
  public void setNimhBatteryAlarmSupport(BPlatformAlarmSupport v) { set(nimhBatteryAlarmSupport, v, null); }
  public static final Property slaBatteryPresent = newProperty(0, false, null);
  public boolean getSlaBatteryPresent() { return getBoolean(slaBatteryPresent); }
  public void setSlaBatteryPresent(boolean v) { setBoolean(slaBatteryPresent, v, null); }
  public static final Property slaBattery = newProperty(0, new BBattery(), null);
  public BBattery getSlaBattery() { return (BBattery)get(slaBattery); }
  public void setSlaBattery(BBattery v) { set(slaBattery, v, null); }
  public static final Property slaBatteryGood = newProperty(0, true, null);
  public boolean getSlaBatteryGood() { return getBoolean(slaBatteryGood); }
  public void setSlaBatteryGood(boolean v) { setBoolean(slaBatteryGood, v, null); }
  public static final Property slaBatteryTimeOfLastTest = newProperty(0, BAbsTime.NULL, null);
  public BAbsTime getSlaBatteryTimeOfLastTest() { return (BAbsTime)get(slaBatteryTimeOfLastTest); }
  public void setSlaBatteryTimeOfLastTest(BAbsTime v) { set(slaBatteryTimeOfLastTest, v, null); }
  public static final Property slaBatteryAlarmSupport = newProperty(0, new BPlatformAlarmSupport(), null);
  public BPlatformAlarmSupport getSlaBatteryAlarmSupport() { return (BPlatformAlarmSupport)get(slaBatteryAlarmSupport); }
  public void setSlaBatteryAlarmSupport(BPlatformAlarmSupport v) { set(slaBatteryAlarmSupport, v, null); }
  public static final Property upsPresent = newProperty(0, false, null);
  public boolean getUpsPresent() { return getBoolean(upsPresent); }
  public void setUpsPresent(boolean v) { setBoolean(upsPresent, v, null); }
  public static final Property upsAcPowerPresent = newProperty(0, true, null);
  public boolean getUpsAcPowerPresent() { return getBoolean(upsAcPowerPresent); }
  public void setUpsAcPowerPresent(boolean v) { setBoolean(upsAcPowerPresent, v, null); }
  public static final Property upsPowerAlarmSupport = newProperty(0, new BPlatformAlarmSupport(), null);
  public BPlatformAlarmSupport getUpsPowerAlarmSupport() { return (BPlatformAlarmSupport)get(upsPowerAlarmSupport); }
  public void setUpsPowerAlarmSupport(BPlatformAlarmSupport v) { set(upsPowerAlarmSupport, v, null); }
  public static final Property upsBattery = newProperty(0, new BBattery(), null);
  public BBattery getUpsBattery() { return (BBattery)get(upsBattery); }
  public void setUpsBattery(BBattery v) { set(upsBattery, v, null); }
  public static final Property upsBatteryGood = newProperty(0, true, null);
  public boolean getUpsBatteryGood() { return getBoolean(upsBatteryGood); }
  public void setUpsBatteryGood(boolean v) { setBoolean(upsBatteryGood, v, null); }
  public static final Property upsBatteryTimeOfLastTest = newProperty(0, BAbsTime.NULL, null);
  public BAbsTime getUpsBatteryTimeOfLastTest() { return (BAbsTime)get(upsBatteryTimeOfLastTest); }
  public void setUpsBatteryTimeOfLastTest(BAbsTime v) { set(upsBatteryTimeOfLastTest, v, null); }
  public static final Property upsBatteryAlarmSupport = newProperty(0, new BPlatformAlarmSupport(), null);
  public BPlatformAlarmSupport getUpsBatteryAlarmSupport() { return (BPlatformAlarmSupport)get(upsBatteryAlarmSupport); }
  public void setUpsBatteryAlarmSupport(BPlatformAlarmSupport v) { set(upsBatteryAlarmSupport, v, null); }

  @Override
  public Type[] getServiceTypes() { return new Type[] { TYPE }; }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BJavelinaBatteryPlatformService.class);
}
