package com.tridium.history.ui.chart;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import com.tridium.history.ui.HistoryViewsTest;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The history chart builder, run by the start program in a program of its own (as
 * examples/history-chart.txt, on a free fox port): the chart of a history is posted to the
 * station's history channel, fetched back by its id into the report viewer and exported as PDF;
 * an id the station does not keep gives the expired page.
 */
class HistoryChartBuilderTest
{
  @BeforeAll
  static void run() throws Exception
  {
    dir = Files.createTempDirectory("historyChart");
    int port;
    try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
    String session = "ip:localhost|fox:" + port + "|history:";
    String builder = BHistoryChartBuilder.class.getName();
    output = HistoryViewsTest.runStation(dir.resolve("chart.txt"), List.of(
      "add /Services HistoryService javax.baja.history.BHistoryService",
      "add / Fan javax.baja.control.BBooleanWritable",
      "add /Fan history javax.baja.history.ext.BBooleanCovHistoryExt",
      "set /Fan/history enabled true",
      "set /Fan/fallback value true",
      "set /Fan/fallback value false",
      "add /Services FoxService com.tridium.fox.sys.BFoxService",
      "set /Services/FoxService/foxPort port " + port,
      "wb " + session + " " + builder + " open:station/Fan chartBuilder.buildChart",
      "wb " + session + "|view:history:HistoryChartBuilder?id=1 " + builder,
      "export " + session + "|view:history:HistoryChartBuilder?id=1 com.tridium.history.pdf.BHistoryChartToPdf "
        + dir.resolve("chart.pdf") + " " + builder,
      "wb " + session + "|view:history:HistoryChartBuilder?id=7 " + builder));
  }

  @Test
  void theChartIsPostedAndFetchedBackWithTheHistorysRecords() throws Exception
  {
    assertTrue(output.contains("|view:history:HistoryChartBuilder?id=1\n"), output);
    assertTrue(output.contains("  ReportViewer\n    ChartPane\n      LineChart\n        series value: 3 point(s)"), output);
    String text = HistoryViewsTest.pageText(new String(Files.readAllBytes(dir.resolve("chart.pdf")), StandardCharsets.ISO_8859_1));
    assertTrue(text.contains("(series value: 3 point\\(s\\)"), text);
  }

  @Test
  void aReportTheStationDoesNotKeepHasExpired()
  {
    assertTrue(output.contains("Page has expired."), output);
  }

  private static Path dir;
  private static String output;
}
