package javax.baja.pdf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import javax.baja.file.ExportOp;
import javax.baja.gx.BColor;
import javax.baja.gx.BSize;
import javax.baja.sys.BString;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

import org.junit.jupiter.api.Test;

import com.tridium.pdf.gx.PdfDocument;
import com.tridium.pdf.gx.PdfGraphics;

class BPdfExporterTest
{
  /** Exports one page with a filled box, as the project's PDF exporters do. */
  public static class BTextToPdf extends BPdfExporter
  {
    public Type getType() { return TYPE; }
    public static final Type TYPE = Sys.loadType(BTextToPdf.class);

    public void export(PdfOp op) throws Exception
    {
      PdfDocument doc = new PdfDocument(op.getOutputStream(), op.getWidth(), op.getHeight());
      doc.start();
      doc.addNewPage();
      PdfGraphics g = doc.getGraphics();
      g.setBrush(BColor.make(255, 0, 0));
      g.fillRect(10, 10, 100, 20);
      doc.end();
    }
  }

  @Test
  void exportWritesAPdfFileOfThePageSize() throws Exception
  {
    BTextToPdf exporter = new BTextToPdf();
    exporter.setPageSize(BSize.make(8.5, 11.0));
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    exporter.export(new ExportOp(BString.make("box"), out, null));

    String pdf = new String(out.toByteArray(), StandardCharsets.ISO_8859_1);
    assertTrue(pdf.startsWith("%PDF-"), pdf);
    assertTrue(pdf.contains("/MediaBox [0 0 612.0 792.0]") || pdf.contains("/MediaBox [0 0 612 792]"), pdf);
    assertTrue(pdf.trim().endsWith("%%EOF"), pdf);
    assertEquals("pdf", exporter.getFileExtension());
  }

  /** The property sheet's page size editor lists the paper sizes of the pdf lexicon, the exporter's own picked. */
  @Test
  void propertySheetShowsThePageSizeAmongTheSizes() throws Exception
  {
    com.tridium.workbench.propsheet.BPropertySheet sheet = new com.tridium.workbench.propsheet.BPropertySheet();
    sheet.loadValue(new BTextToPdf());
    String tree = sheet.toTreeString();
    assertTrue(tree.contains("* Letter (8.5 x 11 in)") && tree.contains("- A4 (210 x 297 mm)") && tree.contains("* Portrait"), tree);
  }
}
