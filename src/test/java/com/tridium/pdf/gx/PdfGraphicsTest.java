package com.tridium.pdf.gx;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;

import javax.baja.gx.IEllipseGeom;

import org.junit.jupiter.api.Test;

/** The plain PDF graphics, which a document uses where its desktop graphics cannot load. */
class PdfGraphicsTest
{
  @Test
  void anEllipseIsDrawnWithoutABoxAroundIt() throws Exception
  {
    PdfDocument doc = new PdfDocument(new ByteArrayOutputStream(), 612, 792);
    doc.start();
    PdfPage page = doc.addNewPage();
    page.getContentStream().debug = true;
    PdfGraphics g = new PdfGraphics();
    g.setPage(page);
    IEllipseGeom e = new IEllipseGeom()
    {
      public double x() { return 10; }
      public double y() { return 20; }
      public double width() { return 100; }
      public double height() { return 50; }
    };
    g.fill(e);
    g.stroke(e);

    String content = page.getContentStream().byteArray.toString("ISO-8859-1");
    assertTrue(content.contains(" c\n"), content);
    assertFalse(content.contains(" re\n"), content);
  }
}
