/*
 * Exports a history chart to PDF. `export` opens a `PdfDocument` on the op's output stream, asks
 * the subclass for the chart through `getHistoryChart`, and renders it with a `BWidgetToPdf`. The
 * static `createPdfComposite` builds a flow pane holding a name label, a range label, a blank
 * spacer and a freshly loaded copy of the chart. Open ends of the chart's time range are filled
 * from the history's first and last stored timestamps. It polls once a second until the copy is
 * ready, so it blocks the calling thread.
 */
package com.tridium.history.pdf;

import com.tridium.bql.util.BDynamicTimeRange;
import com.tridium.history.BHistory;
import com.tridium.history.ui.BHistoryChart;
import com.tridium.pdf.BPdfFlowPane;
import com.tridium.pdf.BWidgetToPdf;
import com.tridium.pdf.gx.PdfDocument;

import javax.baja.gx.BFont;
import javax.baja.history.BHistorySpace;
import javax.baja.history.BIHistory;
import javax.baja.history.HistorySpaceConnection;
import javax.baja.pdf.BPdfExporter;
import javax.baja.pdf.PdfOp;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.timezone.BTimeZone;
import javax.baja.ui.BLabel;
import javax.baja.ui.enums.BHalign;
import javax.baja.util.Lexicon;

/**
 * BAbstractHistoryChartToPdf is an abstract class for exporting history chart to pdf.
 *
 */
public abstract class BAbstractHistoryChartToPdf
  extends BPdfExporter
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAbstractHistoryChartToPdf.class);

  /**
   * @return the history chart from the pdf op
   */
  protected abstract BHistoryChart getHistoryChart(PdfOp op);

  /**
   * Render the history chart to PDF.
   */
  public void export(PdfOp op)
  throws Exception
  {
    // The page width and height come from the op; the subclass alone decides which chart widget
    // gets rendered.
    PdfDocument doc = new PdfDocument(op.getOutputStream(), op.getWidth(), op.getHeight());
    BHistoryChart history = getHistoryChart(op);
    BWidgetToPdf exporter = new BWidgetToPdf();
    exporter.renderDocument(history, doc, op);
  }

  /**
   * Any `InterruptedException` from the one-second polling sleep propagates to the caller instead
   * of being handled here.
   */
  public static BPdfFlowPane createPdfComposite(PdfOp op, BHistoryChart history)
    throws Exception, InterruptedException
  {
    BDynamicTimeRange range = history.getRange();

    // save off the delta setting of the source chart
    boolean isDelta = history.isDelta();

    // add history label
    BLabel lblName  = new BLabel("history:" + history.getHistory().getNavDisplayName(BHistory.FULL_DISPLAY_NAME_CX));
    // This label is built from the source chart's unresolved range, before `range` is replaced
    // further down, so its wording reflects the chart's own range.
    BLabel lblRange = new BLabel(BHistoryTableToPdf.getRangeStr(range, op));

    lblName.setFont(BFont.make(lex.getText("pdf.propertySheetToPdf.font")));
    lblName.setHalign   (BHalign.left);
    lblRange.setHalign  (BHalign.left);

    BAbsTime now         = BAbsTime.now();
    // The source chart's "TimeZone" facet anchors the dynamic range, which is resolved against the
    // current time into absolute start and end times.
    BTimeZone timeZone   = (BTimeZone)(history.getCurrentContext().getFacet("TimeZone"));
    BAbsTime startWindow = range.getStartTime(now, timeZone);
    BAbsTime endWindow   = range.getEndTime(now, timeZone);

    BIHistory h = history.getHistory();
    // The connection is only needed to look up missing range ends and is closed by
    // try-with-resources.
    try(HistorySpaceConnection conn = ((BHistorySpace)h.getSpace()).getConnection(null))
    {
      // A null or null-valued start means the range is open at that end, so the first stored
      // timestamp is used and the chart spans the history from its beginning.
      if (startWindow == null || startWindow.isNull())
        startWindow = conn.getFirstTimestamp(h);
      if (endWindow == null || endWindow.isNull())
        endWindow = conn.getLastTimestamp(h);
    }

    // try to get the visible or entire range
    range = BDynamicTimeRange.make(startWindow, endWindow);

    // A new chart is loaded with the fixed range and the source's delta setting, leaving the
    // source chart untouched.
    BHistoryChart chart = new BHistoryChart();
    chart.setDefaultTimeRange(range);
    chart.setDefaultDelta(isDelta);
    chart.loadValue((BObject)history.getHistory(), op);

    // busy wait for chart to complete
    while (!chart.isReady()) Thread.sleep(1000);

    // create flow pane
    BPdfFlowPane flow = new BPdfFlowPane();
    flow.add(null, lblName);
    flow.add(null, lblRange);
    flow.add(null, new BLabel(""));
    // Children are added top to bottom, and `setupPane` runs only after all four are in place.
    flow.add(null, chart.popChartPane());
    flow.setupPane();

    return flow;
  }

  /**
   * This is the "pdf" lexicon, read for the name label's font key.
   */
  private static Lexicon lex = Lexicon.make("pdf");
}
