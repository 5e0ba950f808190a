/*
 * Fills a string history with two records, one of whose values holds a comma, in a local database
 * in a new temporary folder. Each test then runs an exporter on that history through export(),
 * which writes into memory and decodes the result as UTF-8. The CSV test splits the output on CRLF
 * and checks the header, the column row, the line count and the quoting. The XML test looks for
 * the value column and counts record elements.
 */
package com.tridium.history.exporters;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import com.tridium.history.db.BLocalHistoryDatabase;

import javax.baja.file.BExporter;
import javax.baja.file.ExportOp;
import javax.baja.history.BHistoryConfig;
import javax.baja.history.BHistoryId;
import javax.baja.history.BIHistory;
import javax.baja.history.BStringTrendRecord;
import javax.baja.history.db.HistoryDatabaseConnection;
import javax.baja.status.BStatus;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BObject;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * A string history exported as CSV and XML.
 */
class HistoryExportersTest
{
  /**
   * The history is kept after the connection closes and is the object each exporter is given.
   */
  BIHistory history;

  @BeforeEach
  void fill() throws Exception
  {
    BLocalHistoryDatabase db = new BLocalHistoryDatabase(Files.createTempDirectory("hexp").toFile());
    try (HistoryDatabaseConnection conn = db.getDbConnection(null))
    {
      BHistoryId id = BHistoryId.make("dev", "mode");
      conn.createHistory(new BHistoryConfig(id, BStringTrendRecord.TYPE.getTypeSpec()));
      history = conn.getHistory(id);
      // The comma in this value makes the CSV writer quote the field.
      conn.append(history, new BStringTrendRecord().set(BAbsTime.make(1_700_000_000_000L), "heat, high", BStatus.ok));
      conn.append(history, new BStringTrendRecord().set(BAbsTime.make(1_700_000_060_000L), "cool", BStatus.ok));
    }
  }

  String export(BExporter exporter) throws Exception
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // The history is passed as a BObject because that is what ExportOp takes here; the output goes
    // to the in-memory stream.
    exporter.export(new ExportOp((BObject)history, out, null));
    return out.toString(StandardCharsets.UTF_8);
  }

  @Test
  void csvHasTheHistoryHeaderAndOneLineARecord() throws Exception
  {
    String[] lines = export(new BHistoryToCsv()).split("\r\n");
    assertEquals("history:dev/mode", lines[0]);
    assertEquals("", lines[1]);
    assertTrue(lines[2].startsWith("timestamp,"), lines[2]);
    // Five lines in all: the history id, a blank line, the column row and one line for each of the
    // two records.
    assertEquals(5, lines.length);
    assertTrue(lines[3].contains("\"heat, high\""), lines[3]);
  }

  @Test
  void xmlHasConfigColumnsAndRecords() throws Exception
  {
    String xml = export(new BHistoryToXml());
    assertTrue(xml.contains("<column name=\"value\""), xml);
    // Splitting with a limit of -1 keeps a trailing empty piece, so the piece count minus one
    // equals the number of record tags, 2.
    assertEquals(2, xml.split("<record>", -1).length - 1);
    assertTrue(xml.contains("cool"));
  }
}
