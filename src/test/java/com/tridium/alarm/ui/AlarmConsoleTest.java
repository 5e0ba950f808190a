package com.tridium.alarm.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.baja.alarm.BAlarmClass;
import javax.baja.alarm.BAlarmService;
import javax.baja.alarm.BAlarmTransitionBits;
import javax.baja.naming.BOrd;
import javax.baja.naming.OrdTarget;
import javax.baja.sys.Sys;
import javax.baja.ui.HyperlinkInfo;
import javax.baja.ui.table.BTable;
import javax.baja.ui.table.DynamicTableModel;
import javax.baja.ui.util.BTitlePane;
import javax.baja.workbench.BWbShell;
import javax.baja.workbench.view.BWbView;

import com.tridium.history.ui.HistoryViewsTest;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The workbench alarm console and the alarm database's PDF export, run by the start program in a
 * program of its own (as examples/alarm-console.txt, on a free fox port): the console reaches the
 * station's console recipient over a fox session, loads the open alarm and acknowledges it; the
 * alarm class summary lists each class by its display name with its counts; the alarm instructions
 * manager lists the alarm source over the session; the PDF lists the open alarm and a second point's.
 */
class AlarmConsoleTest
{
  @BeforeAll
  static void run() throws Exception
  {
    dir = Files.createTempDirectory("alarmConsole");
    int port;
    try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
    output = HistoryViewsTest.runStation(dir.resolve("console.txt"), List.of(
      "add /Services AlarmService javax.baja.alarm.BAlarmService",
      "add /Services/AlarmService Fire javax.baja.alarm.BAlarmClass",
      "add /Services/AlarmService Console com.tridium.alarm.BConsoleRecipient",
      "link /Services/AlarmService/Fire alarm /Services/AlarmService/Console routeAlarm",
      "add /Drivers B javax.baja.control.BBooleanWritable",
      "add /Drivers/B alarm javax.baja.alarm.ext.BAlarmSourceExt",
      "set /Drivers/B/alarm offnormalAlgorithm javax.baja.alarm.ext.BBooleanChangeOfStateAlgorithm",
      "set /Drivers/B/alarm/alarmSourceInfo alarmClass Fire",
      "set /Drivers/B/fallback value true",
      "add /Services FoxService com.tridium.fox.sys.BFoxService",
      "set /Services/FoxService/foxPort port " + port,
      "wb ip:localhost|fox:" + port + "|station:|slot:/Services/AlarmService/Console " + BAlarmConsole.class.getName()
        + " select:0 commands.acknowledge wait:2",
      "get /Services/AlarmService/Fire unackedAlarmCount",
      "wb /Services/AlarmService " + BAlarmClassSummary.class.getName(),
      "set /Drivers/B/alarm/alarmSourceInfo sourceName Bell",
      "wb ip:localhost|fox:" + port + "|station:|slot:/Services/AlarmService " + BAlarmInstructionsManager.class.getName(),
      "add /Drivers D javax.baja.control.BBooleanWritable",
      "add /Drivers/D alarm javax.baja.alarm.ext.BAlarmSourceExt",
      "set /Drivers/D/alarm offnormalAlgorithm javax.baja.alarm.ext.BBooleanChangeOfStateAlgorithm",
      "set /Drivers/D/alarm/alarmSourceInfo alarmClass Fire",
      "set /Drivers/D/fallback value true",
      "export /Services/AlarmService com.tridium.pdf.BWidgetToPdf " + dir.resolve("alarms.pdf") + " " + BAlarmDbView.class.getName(),
      "wb /Services/AlarmService " + BAlarmDbMaintenance.class.getName() + " command.clearAllRecords command.runMaintenance"));
  }

  @Test
  void theConsoleShowsTheOpenAlarmAndAcknowledgesIt()
  {
    assertTrue(output.contains("| offnormal | 1 acked / 0 unacked | station:|slot:/Drivers/B/alarm | Fire |"), output);
    assertTrue(output.contains("unackedAlarmCount = 0"), output);
  }

  /** Over the fox session the manager's BQL query runs at the station: it lists the station's alarm source. */
  @Test
  void theInstructionsManagerListsTheStationsAlarmSourcesOverTheSession()
  {
    assertTrue(output.contains("| Bell | alarmSourceInfo |"), output);
  }

  @Test
  void theClassSummaryCountsEachAlarmClassByItsDisplayName()
  {
    assertTrue(output.contains("| Fire | 1 | 1 | 1 | 0 |"), output);
  }

  /** Sorted by name, a double-click on a row opens the alarm class that row shows. */
  @Test
  void aSortedClassSummaryOpensTheClassOfTheRowDoubleClicked() throws Exception
  {
    BAlarmService service = new BAlarmService();
    service.add("Zulu", new BAlarmClass());
    service.add("Alpha", new BAlarmClass());
    BOrd[] opened = new BOrd[1];
    BTable table = classSummary("summarySort", service, opened);
    table.sortByColumn(0, true);
    int row = 0;
    while (!"Alpha".equals(table.getModel().getText(row, 0))) row++;
    table.getController().handleDoubleClick(row, 0);
    assertTrue(String.valueOf(opened[0]).endsWith("slot:/summarySort/Alpha"), String.valueOf(opened[0]));
  }

  /** With the open count column hidden, the totals row still sums the count columns shown, and no other. */
  @Test
  void theClassSummaryTotalsTheCountColumnsShown() throws Exception
  {
    BAlarmService service = new BAlarmService();
    service.add("Hidden", new BAlarmClass());
    BTable table = classSummary("summaryTotals", service, new BOrd[1]);
    ((DynamicTableModel)table.getModel()).setShowColumn(2, false);
    int totals = table.getModel().getRowCount() - 1;
    assertEquals("0", table.getModel().getText(totals, 3));
    assertEquals("", table.getModel().getText(totals, 4));
  }

  /** A read-only station recipient's sheet shows the station name its remote station editor loaded. */
  @Test
  void aReadonlyRemoteStationEditorShowsTheStationName() throws Exception
  {
    com.tridium.event.recipients.BStationRecipient recipient = com.tridium.event.recipients.BStationRecipient.make("Remote1");
    recipient.setFlags(com.tridium.event.recipients.BStationRecipient.remoteStation, javax.baja.sys.Flags.READONLY);
    com.tridium.workbench.propsheet.BPropertySheet sheet = new com.tridium.workbench.propsheet.BPropertySheet();
    sheet.loadValue(recipient);
    assertTrue(sheet.toTreeString().contains("TextField [Remote1]"), sheet.toTreeString());
  }

  @Test
  void theAlarmDatabasePdfHoldsTheRecord() throws Exception
  {
    String pdf = new String(Files.readAllBytes(dir.resolve("alarms.pdf")), StandardCharsets.ISO_8859_1);
    assertTrue(pdf.startsWith("%PDF-"), output);
    String text = HistoryViewsTest.pageText(pdf);
    // each stored alarm is its own row: B's acked alarm and D's
    assertTrue(text.contains("(station:|slot:/Drivers/B/alarm) Tj"), text);
    assertTrue(text.contains("(station:|slot:/Drivers/D/alarm) Tj"), text);
    assertTrue(text.contains("(acked) Tj"), text);
  }

  @Test
  void theMaintenanceViewClearsTheAlarmDatabase()
  {
    String maintenance = output.substring(output.indexOf("invoked command.runMaintenance"));
    assertTrue(maintenance.contains("| timestamp |") && !maintenance.contains("| station:|slot:/Drivers/B/alarm |"), output);
  }

  /** The transition bits editor, made readonly and editable again, loads and saves a value anew. */
  @Test
  void theTransitionBitsEditorLoadsAgainAfterReadonly() throws Exception
  {
    BAlarmTransitionBitsFE fe = new BAlarmTransitionBitsFE();
    fe.loadValue(BAlarmTransitionBits.ALL);
    fe.setReadonly(true);
    fe.setReadonly(false);
    fe.loadValue(BAlarmTransitionBits.make(BAlarmTransitionBits.TO_FAULT));
    assertEquals(BAlarmTransitionBits.TO_FAULT, ((BAlarmTransitionBits)fe.saveValue()).getBits());
  }

  /** The class mapping editor does not save two definitions of one name: the save fails. */
  @Test
  void theClassMappingEditorFailsToSaveTwoDefinitionsOfOneName() throws Exception
  {
    BAlarmClassMappingFE fe = new BAlarmClassMappingFE();
    fe.loadValue(new BAlarmClassMapping());
    for (int i = 0; i < 2; i++) fe.defTableModel.addRow(new Object[] { "alert", BOrd.NULL, BOrd.NULL, BOrd.NULL });
    assertThrows(Exception.class, () -> fe.saveValue());
  }

  /** The table of a class summary on the service, added to the station as name, in a shell that keeps the ord it opens. */
  private static BTable classSummary(String name, BAlarmService service, BOrd[] opened) throws Exception
  {
    Sys.getStation().add(name, service);
    BWbShell shell = new BWbShell()
    {
      public BWbView getActiveView() { return null; }
      public BOrd getActiveOrd() { return BOrd.make("station:|slot:/" + name); }
      public OrdTarget getActiveOrdTarget() { return null; }
      public void hyperlink(HyperlinkInfo info) { opened[0] = info.getOrd(); }
    };
    BAlarmClassSummary view = new BAlarmClassSummary();
    shell.add("view", view);
    view.loadValue(service);
    return (BTable)((BTitlePane)view.getContent()).getContent();
  }

  private static Path dir;
  private static String output;
}
