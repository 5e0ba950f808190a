/*
 * Adds an alarm service to the station, routes an alarm to a printer recipient that cannot print
 * on this machine, and polls the alarm database until an alert record appears. One test names a
 * printer that does not exist and checks the alert text and that the alert's source is the
 * recipient. The other uses the line printer recipient's own printer setting and checks its print
 * error text.
 */
package com.tridium.alarm.print;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import javax.baja.alarm.AlarmDbConnection;
import javax.baja.alarm.BAlarmRecord;
import javax.baja.alarm.BAlarmService;
import javax.baja.alarm.BSourceState;
import javax.baja.naming.BOrd;
import javax.baja.naming.SlotPath;
import javax.baja.sys.Cursor;
import javax.baja.sys.Sys;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The printer recipients print on their own thread; with no such printer on this machine the
 * failure is raised as an alert from the recipient through the alarm service.
 */
class PrinterRecipientTest
{
  BAlarmService service;

  @BeforeEach
  void build()
  {
    service = new BAlarmService();
    Sys.getStation().getServices().add("AlarmService", service);
    try (AlarmDbConnection conn = service.getAlarmDb().getDbConnection(null)) { conn.clearAllRecords(null); }
  }

  @AfterEach
  void remove() { Sys.getStation().getServices().remove("AlarmService"); }

  List<BAlarmRecord> alerts() throws Exception
  {
    List<BAlarmRecord> list = new ArrayList<>();
    // Polls up to 50 times, 100 ms apart, about five seconds in all, because the alert is raised
    // from the printing thread; it stops at the first scan that finds any alert.
    for (int i = 0; i < 50 && list.isEmpty(); i++)
    {
      Thread.sleep(100);
      try (AlarmDbConnection conn = service.getAlarmDb().getDbConnection(null))
      {
        Cursor<BAlarmRecord> c = conn.scan();
        while (c.next()) if (c.get().getSourceState() == BSourceState.alert) list.add((BAlarmRecord)c.get().newCopy());
      }
    }
    return list;
  }

  BAlarmRecord record() { return new BAlarmRecord(BOrd.make("station:|slot:/x"), "defaultAlarmClass", null, false); }

  @Test
  void missingPrinterRaisesAlert() throws Exception
  {
    BPrinterRecipient printer = new BPrinterRecipient();
    printer.setPrinter("noSuchPrinter");
    // Without alertOnFailure the print failure would not be expected as an alert.
    printer.setAlertOnFailure(true);
    service.add("Printer", printer);
    printer.routeAlarm(record());
    List<BAlarmRecord> alerts = alerts();
    assertEquals(1, alerts.size());
    assertEquals("Printer 'noSuchPrinter' not found.", alerts.get(0).getAlarmData().get("msgText").toString());
    // The alert's source is the recipient's own ord, not the source of the routed alarm.
    assertEquals(printer.getAbsoluteOrd(), alerts.get(0).getSource().get(0));
  }

  @Test
  void linePrinterFailureRaisesAlert() throws Exception
  {
    BLinePrinterRecipient printer = new BLinePrinterRecipient();
    printer.setAlertOnFailure(true);
    service.add("LinePrinter", printer);
    printer.routeAlarm(record());
    List<BAlarmRecord> alerts = alerts();
    assertEquals(1, alerts.size());
    // setPrinter is never called here, so the expected text is the unescaped tag of the
    // recipient's current printer, followed by " print error."
    assertEquals(SlotPath.unescape(printer.getPrinter().getTag()) + " print error.", alerts.get(0).getAlarmData().get("msgText").toString());
  }
}
