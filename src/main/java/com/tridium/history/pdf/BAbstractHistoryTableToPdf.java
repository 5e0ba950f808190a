/*
 * Exports a history table to PDF. `export` renders the table supplied by the subclass onto a
 * document sized from the op. The static `getRangeStr` turns a dynamic time range into display
 * text and is shared by the chart exporters and the PDF panes.
 */
package com.tridium.history.pdf;

import com.tridium.bql.util.BDynamicTimeRange;
import com.tridium.history.ui.BHistoryTable;
import com.tridium.pdf.BWidgetToPdf;
import com.tridium.pdf.gx.PdfDocument;

import javax.baja.pdf.BPdfExporter;
import javax.baja.pdf.PdfOp;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.timezone.BTimeZone;
import javax.baja.util.Lexicon;

/**
 * BAbstractHistoryTableToPdf is an abstract class for exporting history table to PDF.
 *
 */
public abstract class BAbstractHistoryTableToPdf
  extends BPdfExporter
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAbstractHistoryTableToPdf.class);

  /**
   * @return the history table from the pdf op
   */
  protected abstract BHistoryTable getHistoryTable(PdfOp op);

  /**
   * Render the history table to PDF.
   */
  public void export(PdfOp op)
    throws Exception
  {
    // The subclass's `getHistoryTable` chooses the widget; the document writes to the op's output
    // stream.
    PdfDocument doc = new PdfDocument(op.getOutputStream(), op.getWidth(), op.getHeight());
    BHistoryTable history = getHistoryTable(op);
    BWidgetToPdf exporter = new BWidgetToPdf();
    exporter.renderDocument(history, doc, op);
  }

  /**
   * Resolves the range against the current time and joins the ends. A set start gives "start  to
   * end" with the localized word for "to". An open start gives the epoch text directly followed by
   * the end. An open end gives the "now" text.
   */
  public static String getRangeStr(BDynamicTimeRange range, Context cx)
  {
    BAbsTime now = BAbsTime.now();

    // The time zone always comes from the fixed start time, even when the range itself is
    // relative.
    BTimeZone timeZone = range.getFixedStartTime().getTimeZone();

    BAbsTime start = range.getStartTime(now, timeZone);
    BAbsTime end   = range.getEndTime(now, timeZone);

    StringBuffer s = new StringBuffer();
    if (start != null && !start.isNull())
    {
      s.append(start.toString(cx));
      s.append("  ").append(bqlLex.getText("dynamicTimeRangeFE.to")).append("  ");
    }
    else
      s.append(bqlLex.getText("dynamicTimeRangeFE.epoch"));

    if (end != null && !end.isNull())
      s.append(end.toString(cx));
    else
      s.append(bqlLex.getText("dynamicTimeRangeFE.now"));

    return s.toString();
  }

  /**
   * This is the "bql" lexicon that supplies the "to", "epoch" and "now" wording.
   */
  private static Lexicon bqlLex = Lexicon.make("bql");
}
