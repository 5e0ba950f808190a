package com.tridium.videoDriver.alarm.monitoring;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.baja.sys.Sys;

import org.junit.jupiter.api.Test;

import standin.Station;

/**
 * The video alarm configuration's popup monitor, pointed at a console recipient, gets each alarm the
 * recipient routes over the link from its routeAlarm action.
 */
class ConsoleRecipientMonitorTest
{
  @Test
  void theMonitorGetsTheAlarmsItsConsoleRoutes()
  {
    Station st = new Station(new PrintStream(new ByteArrayOutputStream()));
    boolean ownAlarmService = Sys.getStation().getServices().get("AlarmService") == null;
    try
    {
      if (ownAlarmService) st.run("add /Services AlarmService javax.baja.alarm.BAlarmService");
      for (String line : new String[] {
        "add /Services VideoAlarmConfig com.tridium.videoDriver.alarm.BVideoAlarmConfigurationService",
        "add /Services/AlarmService PopupFire javax.baja.alarm.BAlarmClass",
        "add /Services/AlarmService PopupConsole com.tridium.alarm.BConsoleRecipient",
        "link /Services/AlarmService/PopupFire alarm /Services/AlarmService/PopupConsole routeAlarm",
        "set /Services/VideoAlarmConfig/videoDriver_ConsoleRecipientMonitor sourceToMonitor station:|slot:/Services/AlarmService/PopupConsole",
        "add /Drivers PopupDoor javax.baja.control.BBooleanWritable",
        "add /Drivers/PopupDoor alarm javax.baja.alarm.ext.BAlarmSourceExt",
        "set /Drivers/PopupDoor/alarm offnormalAlgorithm javax.baja.alarm.ext.BBooleanChangeOfStateAlgorithm",
        "set /Drivers/PopupDoor/alarm/alarmSourceInfo alarmClass PopupFire",
        "set /Drivers/PopupDoor/fallback value true" })
        st.run(line);
      BConsoleRecipientMonitor monitor = (BConsoleRecipientMonitor)Sys.getStation().getServices().get("VideoAlarmConfig").asComponent().get("videoDriver_ConsoleRecipientMonitor");
      assertNotNull(monitor.getLastAlarmRecord());
      assertEquals("station:|slot:/Drivers/PopupDoor/alarm", monitor.getLastAlarmRecord().getSource().toString());
    }
    finally
    {
      if (Sys.getStation().getDrivers().get("PopupDoor") != null) Sys.getStation().getDrivers().remove("PopupDoor");
      if (Sys.getStation().getServices().get("VideoAlarmConfig") != null) Sys.getStation().getServices().remove("VideoAlarmConfig");
      if (ownAlarmService) Sys.getStation().getServices().remove("AlarmService");
      else for (String name : new String[] { "PopupFire", "PopupConsole" })
        if (Sys.getStation().getServices().get("AlarmService").asComponent().get(name) != null) Sys.getStation().getServices().get("AlarmService").asComponent().remove(name);
    }
  }
}
