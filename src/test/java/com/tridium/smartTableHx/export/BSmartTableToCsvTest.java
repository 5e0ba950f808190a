package com.tridium.smartTableHx.export;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import javax.baja.control.BNumericWritable;
import javax.baja.file.ExportOp;
import javax.baja.naming.BOrd;
import javax.baja.sys.BDynamicEnum;
import javax.baja.sys.Sys;
import javax.baja.util.BFolder;

import org.junit.jupiter.api.Test;

import com.tridium.hx.stub.StubHxOp;
import com.tridium.smartTableHx.BHxCollectionTableView;
import com.tridium.smartTableHx.TableContents;

/** Export job: the smart table's rows go out as CSV through the export data's exporter. */
public class BSmartTableToCsvTest
{
  private static TableContents.Tr row(String... cells)
  {
    TableContents.Tr tr = new TableContents.Tr();
    for (String c : cells) tr.td.add(new TableContents.Td(c));
    return tr;
  }

  @Test
  public void exportsVisibleRowsAsCsv() throws Exception
  {
    TableContents contents = new TableContents("t");
    contents.columns = row("Name", "Value");
    contents.tr.add(row("a;b", "=1+2"));
    TableContents.Tr hidden = row("hidden", "x");
    hidden.hidden = true;
    contents.tr.add(hidden);

    BExportData data = new BExportData("Alarms");
    data.setFileType(BDynamicEnum.make(1, BExportData.fileTypeRange));
    data.setDelimiter(";");
    data.setTableContents(contents, 100);

    BSmartTableToCsv csv = (BSmartTableToCsv)data.getExporter();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    csv.export(new ExportOp(data, out, null));
    String text = out.toString(StandardCharsets.UTF_8).replace("\uFEFF", "");
    String[] lines = text.split("\r?\n");
    assertEquals("Name;Value", lines[0]);
    assertEquals("\"a;b\";'=1+2", lines[1]);
    assertEquals(2, lines.length, "a hidden row makes no line");
  }

  /** A collection table's slotPath column is its rows' id: the export heads only the shown cells. */
  @Test
  public void collectionTableHeadsItsShownColumns() throws Exception
  {
    BFolder folder = new BFolder();
    folder.add("P1", new BNumericWritable());
    Sys.getStation().add("csvTable", folder);
    try
    {
      BOrd query = BOrd.make("station:|slot:/csvTable|bql:select slotPath, name from control:NumericWritable");
      StubHxOp op = new StubHxOp(query.resolve());
      TableContents contents = ExportCommand.getTableContents(BHxCollectionTableView.INSTANCE, op);
      assertEquals(1, contents.columns.td.size());
      assertEquals("name", contents.columns.td.get(0).text);
      assertEquals(1, contents.tr.get(0).td.size());
    }
    finally
    {
      Sys.getStation().remove("csvTable");
    }
  }

  @Test
  public void delimiterStartingAFormulaIsRefused()
  {
    BExportData data = new BExportData("Alarms");
    data.setFileType(BDynamicEnum.make(1, BExportData.fileTypeRange));
    data.setDelimiter("=");
    data.setTableContents(new TableContents("t"), 100);
    ExportOp op = new ExportOp(data, new ByteArrayOutputStream(), null);
    assertThrows(IllegalArgumentException.class, () -> data.getExporter().export(op));
  }
}
