package com.tridium.pdf;

import javax.baja.gx.Graphics;
import javax.baja.pdf.BPdfExporter;
import javax.baja.pdf.PdfOp;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BWidget;

import com.tridium.pdf.gx.PdfDocument;

/**
 * BWidgetToPdf renders a laid out widget tree into a PDF document: each widget
 * paints itself at its bounds, inside the page margins.
 */
public class BWidgetToPdf
  extends BPdfExporter
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BWidgetToPdf.class);

  /** Export the op's widget. */
  public void export(PdfOp op) throws Exception
  {
    PdfDocument doc = new PdfDocument(op.getOutputStream(), op.getWidth(), op.getHeight());
    renderDocument((BWidget)op.get(), doc, op);
  }

  /** Write the whole document: one page with the widget tree painted on it. */
  public void renderDocument(BWidget widget, PdfDocument doc, Context cx)
  {
    doc.start();
    doc.addNewPage();
    Graphics g = doc.getGraphics();
    g.push();
    g.translate(doc.getMargins().left, doc.getMargins().top);
    // a widget that is no PDF widget itself is painted through the PDF widget its agent builds
    BWidget pdf = cx instanceof PdfOp ? PdfUtil.getWidget(widget, (PdfOp)cx) : null;
    paint(pdf != null ? pdf : widget, g);
    g.pop();
    doc.end();
  }

  private static void paint(BWidget w, Graphics g)
  {
    g.push();
    g.translate(w.getX(), w.getY());
    w.paint(g);
    for (BWidget kid : w.getChildWidgets()) paint(kid, g);
    g.pop();
  }
}
