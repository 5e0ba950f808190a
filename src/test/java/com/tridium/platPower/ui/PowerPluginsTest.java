package com.tridium.platPower.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.baja.sys.BComponent;
import javax.baja.sys.BRelTime;
import javax.baja.ui.BWidget;
import javax.baja.workbench.view.BWbComponentView;

import org.junit.jupiter.api.Test;

import com.tridium.platPower.BJavelinaBatteryPlatformService;
import com.tridium.platPower.BNpmDualBatteryPlatformService;
import com.tridium.platPower.BPowerMonitorPlatformService;
import com.tridium.workbench.fieldeditors.BRelTimeFE;

/** Each power view shows its service's batteries and saves the shutdown delay typed into it. */
class PowerPluginsTest
{
  @Test void savesTheShutdownDelay() throws Exception
  {
    // the batteries' alarm class editor lists the classes of the station's alarm service; with none, nothing
    boolean added = javax.baja.sys.Sys.getStation().getServices().get("AlarmService") == null;
    if (added) check();
    if (added) javax.baja.sys.Sys.getStation().getServices().add("AlarmService", new javax.baja.alarm.BAlarmService());
    try { check(); }
    finally { if (added) javax.baja.sys.Sys.getStation().getServices().remove("AlarmService"); }
  }

  private static void check() throws Exception
  {
    Object[][] cases = {
      { new BPowerMonitorPlatformServicePlugin(), new BPowerMonitorPlatformService(), BPowerMonitorPlatformService.shutdownDelay },
      { new BNpmDualBatteryPlatformServicePlugin(), new BNpmDualBatteryPlatformService(), BNpmDualBatteryPlatformService.shutdownDelay },
      { new BJavelinaBatteryPlatformServicePlugin(), new BJavelinaBatteryPlatformService(), BJavelinaBatteryPlatformService.shutdownDelay },
    };
    for (Object[] c : cases)
    {
      BWbComponentView view = (BWbComponentView)c[0];
      BComponent svc = (BComponent)c[1];
      view.loadValue(svc);
      assertTrue(view.toTreeString().contains("NimhBatteryPlugin"), view.toTreeString());
      find(view, BRelTimeFE.class).loadValue(BRelTime.makeMinutes(3));
      view.saveValue();
      assertEquals(BRelTime.makeMinutes(3), svc.get((javax.baja.sys.Property)c[2]), svc.getType().getTypeName());
    }
  }

  private static <T> T find(BWidget w, Class<T> cls)
  {
    if (cls.isInstance(w)) return cls.cast(w);
    for (BWidget kid : w.getChildWidgets())
    {
      T t = find(kid, cls);
      if (t != null) return t;
    }
    return null;
  }
}
