package com.tridium.history.log;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.baja.history.BHistoryService;
import javax.baja.sys.Sys;

import org.junit.jupiter.api.Test;

import standin.Station;

/**
 * The log history service at its default severity (info), as the start program runs it: its test
 * error and warning are recorded, and an alarm's info log on the way does not keep the alarm from
 * its class.
 */
class LogHistoryServiceTest
{
  @Test
  void recordsErrorsAndWarningsAndLetsAnAlarmThrough() throws Exception
  {
    // a station home of its own: the alarm database made there holds only this test's alarm
    String oldHome = System.getProperty("station.home");
    System.setProperty("station.home", java.nio.file.Files.createTempDirectory("logHistory").toString());
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    Station st = new Station(new PrintStream(buf, true));
    boolean ownHistory = !Sys.findService(BHistoryService.TYPE).isPresent();
    boolean ownAlarms = Sys.getStation().getServices().get("AlarmService") == null;
    if (ownHistory) st.run("add /Services LogTestHistory javax.baja.history.BHistoryService");
    com.tridium.history.ui.HistoryViewsTest.deleteHistory("/station/LogHistory");
    try
    {
      if (ownAlarms) st.run("add /Services AlarmService javax.baja.alarm.BAlarmService");
      for (String line : new String[] {
        "add /Services LogHistory com.tridium.history.log.BLogHistoryService",
        "add /Services/AlarmService LogFire javax.baja.alarm.BAlarmClass",
        "add /Drivers LogDoor javax.baja.control.BBooleanWritable",
        "add /Drivers/LogDoor alarm javax.baja.alarm.ext.BAlarmSourceExt",
        "set /Drivers/LogDoor/alarm offnormalAlgorithm javax.baja.alarm.ext.BBooleanChangeOfStateAlgorithm",
        "set /Drivers/LogDoor/alarm/alarmSourceInfo alarmClass LogFire",
        "invoke /Services/LogHistory testError",
        "invoke /Services/LogHistory testWarning",
        "set /Drivers/LogDoor/fallback value true",
        "get /Services/AlarmService/LogFire openAlarmCount",
        "history /station/LogHistory" })
        st.run(line);
      String out = buf.toString();
      assertTrue(out.contains("openAlarmCount = 1"), out);
      assertTrue(out.contains(" 1000 LogHistoryService: Test Error") && out.contains(" 900 LogHistoryService: Test Warning"), out);
      assertTrue(out.contains(" 800 alarm: offnormal/unacked station:|slot:/Drivers/LogDoor/alarm LogFire"), out);
    }
    finally
    {
      Sys.getStation().getServices().remove("LogHistory");
      if (Sys.getStation().getDrivers().get("LogDoor") != null) Sys.getStation().getDrivers().remove("LogDoor");
      if (ownAlarms) Sys.getStation().getServices().remove("AlarmService");
      else Sys.getStation().getServices().get("AlarmService").asComponent().remove("LogFire");
      com.tridium.history.ui.HistoryViewsTest.deleteHistory("/station/LogHistory");
      if (ownHistory) Sys.getStation().getServices().remove("LogTestHistory");
      if (oldHome == null) System.clearProperty("station.home"); else System.setProperty("station.home", oldHome);
    }
  }

  @Test
  void startedDisabledThenEnabledRecordsEachLogOnce() throws Exception
  {
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    Station st = new Station(new PrintStream(buf, true));
    boolean ownHistory = !Sys.findService(BHistoryService.TYPE).isPresent();
    if (ownHistory) st.run("add /Services LogTestHistory javax.baja.history.BHistoryService");
    com.tridium.history.ui.HistoryViewsTest.deleteHistory("/station/LogHistory");
    BLogHistoryService logs = new BLogHistoryService();
    logs.setEnabled(false);
    try
    {
      Sys.getStation().getServices().add("LogHistory", logs);
      logs.setEnabled(true);
      logs.doTestError();
      st.run("history /station/LogHistory");
      String out = buf.toString();
      assertEquals(1, out.split("LogHistoryService: Test Error", -1).length - 1, out);
    }
    finally
    {
      Sys.getStation().getServices().remove("LogHistory");
      com.tridium.history.ui.HistoryViewsTest.deleteHistory("/station/LogHistory");
      if (ownHistory) Sys.getStation().getServices().remove("LogTestHistory");
    }
  }
}
