/*
 * An export source runs its exporter on the component its ord names and wraps the bytes as a
 * report. A minimal nested exporter writes the target's "text" slot. The test checks the report's
 * content, its file name and its mime type.
 */
package com.tridium.report;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;

import javax.baja.file.BExporter;
import javax.baja.file.ExportOp;
import javax.baja.naming.BOrd;
import javax.baja.registry.TypeInfo;
import javax.baja.report.BReport;
import javax.baja.sys.BComponent;
import javax.baja.sys.BString;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

import org.junit.jupiter.api.Test;

class BExportSourceTest
{
  /** Writes the exported component's "text" property. */
  public static class BTextExporter extends BExporter
  {
    public Type getType() { return TYPE; }
    /**
     * Sys.loadType registers the nested class as a framework type, and getType returns it.
     */
    public static final Type TYPE = Sys.loadType(BTextExporter.class);
    public TypeInfo getFileType() { return null; }
    /**
     * The test expects the report's file name to be its name plus this extension.
     */
    public String getFileExtension() { return "txt"; }
    public void export(ExportOp op) throws Exception
    {
      // op.get() is the resolved target; its "text" slot is written as UTF-8 bytes.
      op.getOutputStream().write(((BComponent)op.get()).get("text").toString().getBytes(StandardCharsets.UTF_8));
    }
  }

  @Test
  void generateExportsTheSourceIntoAReport() throws Exception
  {
    BComponent target = new BComponent();
    target.add("text", BString.make("line 1"));
    Sys.getStation().add("ExportSourceTestTarget", target);
    try
    {
      BExportSource src = new BExportSource();
      // The ord is absolute, so the source finds the component mounted above; the middle argument
      // is null.
      src.setSource(BExportSourceInfo.make(BOrd.make("station:|slot:/ExportSourceTestTarget"), null, new BTextExporter()));
      BReport report = src.handleGenerate();
      assertEquals("line 1", new String(report.getContent(), StandardCharsets.UTF_8));
      assertEquals(report.getName() + ".txt", report.getFileName());
      assertEquals("text/plain", report.getMimeType());
    }
    finally
    {
      Sys.getStation().remove("ExportSourceTestTarget");
    }
  }
}
