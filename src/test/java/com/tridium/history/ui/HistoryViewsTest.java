package com.tridium.history.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import javax.baja.chart.BChart;
import javax.baja.chart.BChartPane;
import javax.baja.history.BHistoryId;
import javax.baja.history.BHistoryService;
import javax.baja.history.BTrendFlags;
import javax.baja.history.db.HistoryDatabaseConnection;
import javax.baja.naming.BOrd;
import javax.baja.nav.BINavNode;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.ui.table.TableModel;

import com.tridium.history.hx.BHxHistoryTable;
import com.tridium.history.nav.BFilteredHistoryNavNode;
import com.tridium.history.pdf.BHistoryToTablePdf;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.Station;

/**
 * The table, chart, hx and PDF views of a history that a change-of-value extension collects, as the
 * start program builds them ("view", "hx" and "export" with a history ord).
 */
public class HistoryViewsTest
{
  static BObject history;
  static boolean addedService;

  @BeforeAll
  static void collect()
  {
    Station st = new Station(new PrintStream(new ByteArrayOutputStream()));
    addedService = !Sys.findService(BHistoryService.TYPE).isPresent();
    if (addedService) st.run("add /Services HistoryViewsTestHistory javax.baja.history.BHistoryService");
    deleteHistory();
    for (String line : new String[] {
      "add / ViewFan javax.baja.control.BBooleanWritable",
      "add /ViewFan history javax.baja.history.ext.BBooleanCovHistoryExt",
      "set /ViewFan/history enabled true",
      "set /ViewFan/fallback value true",
      "set /ViewFan/fallback value false" })
      st.run(line);
    history = BOrd.make("history:/station/ViewFan").get();
  }

  @AfterAll
  static void remove()
  {
    Sys.getStation().remove("ViewFan");
    deleteHistory();
    if (addedService) Sys.getStation().getServices().remove("HistoryViewsTestHistory");
  }

  /** The test's history goes, so that each run starts with none (the station home keeps it). */
  static void deleteHistory() { deleteHistory("/station/ViewFan"); }

  public static void deleteHistory(String history)
  {
    BHistoryService service = (BHistoryService)Sys.getService(BHistoryService.TYPE);
    try (HistoryDatabaseConnection conn = service.getDatabase().getDbConnection(null))
    {
      BHistoryId id = BHistoryId.make(history);
      if (conn.exists(id)) conn.deleteHistory(id);
    }
  }

  @Test
  void tableShowsEveryRecord()
  {
    BHistoryTable table = new BHistoryTable();
    table.loadValue(history);
    TableModel model = table.getTableModel();
    assertEquals(3, model.getRowCount());
    assertEquals("value", model.getColumnName(model.getColumnCount() - 1));
    assertEquals("true", model.getText(1, model.getColumnCount() - 1));
  }

  @Test
  void chartDrawsTheValuesOverTime()
  {
    BHistoryChart chart = new BHistoryChart();
    chart.loadValue(history);
    assertTrue(chart.isReady());
    BChartPane pane = chart.popChartPane();
    BChart[] charts = pane.getCharts();
    assertEquals(1, charts.length);
    assertEquals(3, charts[0].getModel().get(0).getSeries().getRowCount());
  }

  /** A filtered history space made for a station component keeps the filters it is given. */
  @Test
  void filteredSpaceOfAComponentKeepsItsDeviceFilter()
  {
    BINavNode space = BFilteredHistoryNavNode.make(Sys.getStation(), device -> false, null, null);
    assertEquals(0, space.getNavChildren().length);
  }

  @Test
  void hxTableWritesTheRecords()
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    new Station(new PrintStream(out)).run("hx history:/station/ViewFan " + BHxHistoryTable.class.getName());
    String html = out.toString();
    assertTrue(html.contains("<th>value</th>"), html);
    assertEquals(3, html.split("<tr><td>").length - 1, html);
  }

  /** The summary view's config display shows the change-of-value history's interval: irregular. */
  @Test
  void summaryShowsTheIrregularInterval()
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    new Station(new PrintStream(out, true)).run("view history:/station/ViewFan " + BHistorySummaryView.class.getName());
    assertTrue(out.toString().contains("CollectionIntervalFE = irregular"), out.toString());
  }

  /** Saving the id editor unchanged keeps the id: its escaped history name and the device shorthand. */
  @Test
  void idEditorSavesTheIdItLoaded() throws Exception
  {
    BHistoryId id = BHistoryId.make("^", "Fan$20Speed");
    BHistoryIdFE fe = new BHistoryIdFE();
    fe.loadValue(id);
    assertEquals(id, fe.saveValue());
  }

  /** The trend flags editor, made readonly and editable again, loads and saves a value anew; a bit it has no box for is kept. */
  @Test
  void trendFlagsEditorLoadsAgainAfterReadonly() throws Exception
  {
    BTrendFlagBitsFE fe = new BTrendFlagBitsFE();
    fe.loadValue(BTrendFlags.make(1));
    fe.setReadonly(true);
    fe.setReadonly(false);
    fe.loadValue(BTrendFlags.make(4));
    assertEquals(4, ((BTrendFlags)fe.saveValue()).getBits());
    fe.loadValue(BTrendFlags.make(BTrendFlags.INTERPOLATED | BTrendFlags.START));
    assertEquals(BTrendFlags.INTERPOLATED | BTrendFlags.START, ((BTrendFlags)fe.saveValue()).getBits());
  }

  /** The maintenance view lists the history double-clicked in its tree and clears its records. */
  @Test
  void maintenanceClearsTheRecordsOfTheHistoryChosen()
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    Station st = new Station(new PrintStream(out, true));
    for (String line : new String[] {
      "add / MaintFan javax.baja.control.BBooleanWritable",
      "add /MaintFan history javax.baja.history.ext.BBooleanCovHistoryExt",
      "set /MaintFan/history enabled true",
      "set /MaintFan/fallback value true",
      "wb history: " + BHistoryDbMaintenance.class.getName() + " open:station/MaintFan command.clearAllRecords command.runMaintenance",
      "history /station/MaintFan",
      "history /station/ViewFan" })
      st.run(line);
    Sys.getStation().remove("MaintFan");
    deleteHistory("/station/MaintFan");
    assertTrue(out.toString().contains("/station/MaintFan -> 0 record(s)"), out.toString());
    assertTrue(out.toString().contains("/station/ViewFan -> 3 record(s)"), out.toString());
  }

  /** Both XML exporters write the point extension's history: its config carries the schema of its record type. */
  @Test
  void xmlExportersWriteTheRecords() throws Exception
  {
    java.nio.file.Path dir = java.nio.file.Files.createTempDirectory("historyXml");
    Station st = new Station(new PrintStream(new ByteArrayOutputStream()));
    st.run("export history:/station/ViewFan " + com.tridium.history.exporters.BHistoryToXml.class.getName() + " " + dir.resolve("h.xml"));
    st.run("export history:/station/ViewFan " + com.tridium.history.ui.exporters.BHistoryTableToXml.class.getName() + " " + dir.resolve("t.xml") + " " + BHistoryTable.class.getName());
    for (String f : new String[] { "h.xml", "t.xml" })
    {
      String xml = new String(java.nio.file.Files.readAllBytes(dir.resolve(f)), StandardCharsets.UTF_8);
      assertTrue(xml.contains("<schema value=\"history:BooleanTrendRecord;"), xml);
      assertEquals(3, xml.split("<record>").length - 1, xml);
    }
  }

  /**
   * The start program exports the table, and the chart view (loaded for the signed-in user), as PDF
   * (in a program of its own: the font reader looks for its fonts once, so no other test's fonts are
   * taken for it).
   */
  @Test
  void tableAndChartPdfsHoldTheRecords() throws Exception
  {
    java.nio.file.Path dir = java.nio.file.Files.createTempDirectory("historyPdf");
    String output = runStation(dir.resolve("export.txt"), java.util.List.of(
      "add /Services HistoryService javax.baja.history.BHistoryService",
      "add / Fan javax.baja.control.BBooleanWritable",
      "add /Fan history javax.baja.history.ext.BBooleanCovHistoryExt",
      "set /Fan/history enabled true",
      "set /Fan/fallback value true",
      "set /Fan/fallback value false",
      "export history:/station/Fan " + BHistoryToTablePdf.class.getName() + " " + dir.resolve("fan.pdf"),
      "export history:/station/Fan com.tridium.pdf.BWidgetToPdf " + dir.resolve("chart.pdf") + " " + BHistoryChart.class.getName()));
    String pdf = new String(java.nio.file.Files.readAllBytes(dir.resolve("fan.pdf")), StandardCharsets.ISO_8859_1);
    assertTrue(pdf.startsWith("%PDF-"), output);
    String text = pageText(pdf);
    assertTrue(text.contains("(history:station/Fan) Tj"), text);
    assertEquals(2, text.split("\\(true\\) Tj").length, text);
    text = pageText(new String(java.nio.file.Files.readAllBytes(dir.resolve("chart.pdf")), StandardCharsets.ISO_8859_1));
    assertTrue(text.contains("(series Fan: 3 point\\(s\\)"), output + text);
  }

  /**
   * Writes the lines to the script and runs the start program on it in a program of its own, its
   * station home in the script's folder; the program's output, once it has ended with 0.
   */
  public static String runStation(java.nio.file.Path script, java.util.List<String> lines) throws Exception
  {
    java.nio.file.Files.write(script, lines);
    Process p = new ProcessBuilder(java.nio.file.Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
      "-Dstation.home=" + script.resolveSibling("station"), "-cp", System.getProperty("java.class.path"), Station.class.getName(), script.toString())
      .redirectErrorStream(true).start();
    String output = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    assertEquals(0, p.waitFor(), output);
    return output;
  }

  /** The inflated content streams of the PDF. */
  public static String pageText(String pdf) throws Exception
  {
    StringBuilder text = new StringBuilder();
    for (int at = pdf.indexOf("stream\n"); at >= 0; at = pdf.indexOf("stream\n", at + 1))
    {
      if (at >= 3 && pdf.startsWith("end", at - 3)) continue;
      int end = pdf.indexOf("endstream", at);
      java.util.zip.Inflater inf = new java.util.zip.Inflater();
      inf.setInput(pdf.substring(at + 7, end).getBytes(StandardCharsets.ISO_8859_1));
      byte[] buf = new byte[65536];
      int n = inf.inflate(buf);
      text.append(new String(buf, 0, n, StandardCharsets.ISO_8859_1));
    }
    return text.toString();
  }
}
