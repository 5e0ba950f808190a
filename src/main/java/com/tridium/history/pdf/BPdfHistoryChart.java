/*
 * Turns a history chart widget into a PDF flow pane. It resolves the widget's dynamic range
 * against the current time and the context's time zone, and fills an open start or end from the
 * history's first or last timestamp. It then builds a new chart over that fixed range, polls until
 * the chart is ready, and adds the chart's pane. When the PDF operation's base target is itself a
 * history chart, a name label, a range label and a blank spacer go above the chart; otherwise the
 * pane takes the source widget's layout. A failure to read the range or to resolve the history is
 * logged, and nothing is added.
 */
package com.tridium.history.pdf;

import com.tridium.bql.util.BDynamicTimeRange;
import com.tridium.history.BHistory;
import com.tridium.history.ui.BHistoryChart;
import com.tridium.pdf.BPdfFlowPane;
import com.tridium.pdf.PdfUtil;

import java.util.logging.Level;

import javax.baja.gx.BFont;
import javax.baja.history.BHistorySpace;
import javax.baja.history.BIHistory;
import javax.baja.history.HistorySpaceConnection;
import javax.baja.pdf.PdfOp;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.timezone.BTimeZone;
import javax.baja.ui.BLabel;
import javax.baja.ui.BWidget;
import javax.baja.ui.enums.BHalign;
import javax.baja.util.Lexicon;

/**
 * BPdfHistoryChart
 */
public class BPdfHistoryChart
  extends BPdfFlowPane
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BPdfHistoryChart.class);

  @Override
  public void fromWidget(BWidget widget, PdfOp op)
  {
    // Any other widget type is ignored and adds nothing to the pane.
    if(!(widget instanceof BHistoryChart))
      return;

    BHistoryChart history = (BHistoryChart)widget;

    BDynamicTimeRange range;

    try
    {
      range = history.getRange();
    }
    catch (Exception e)
    {
      PdfUtil.log.log(Level.SEVERE, e.getMessage(), e);
      return;
    }

    BAbsTime now         = BAbsTime.now();
    // The time zone comes from the "TimeZone" facet of the widget's current context and is used
    // with now to turn the dynamic range into absolute start and end times.
    BTimeZone timeZone   = (BTimeZone)(history.getCurrentContext().getFacet("TimeZone"));
    BAbsTime start = range.getStartTime(now, timeZone);
    BAbsTime end   = range.getEndTime(now, timeZone);
    boolean isDelta = history.isDelta();

    BIHistory hist = history.getHistory();

    if(hist == null)
    {
      PdfUtil.log.log(Level.SEVERE, "Unable to resolve history for Chart: " + history.getNavName());
      return;
    }

    // A null or null-valued bound means the range is open on that side; for example, a range with
    // only a start gets its end from the history's last timestamp. The connection is closed when
    // this block ends, before the chart loads.
    try(HistorySpaceConnection conn = ((BHistorySpace)hist.getSpace()).getConnection(null);)
    {
      if (start == null || start.isNull())
        start = conn.getFirstTimestamp(hist);
      if (end == null || end.isNull())
        end = conn.getLastTimestamp(hist);
    }

    // try to get the visible or entire range
    range = BDynamicTimeRange.make(start, end);

    BHistoryChart chart = new BHistoryChart();
    chart.setDefaultTimeRange(range);
    chart.setDefaultDelta(isDelta);
    chart.loadValue((BObject) hist, op);

    // busy wait for chart to complete
    try {
      while (!chart.isReady()) Thread.sleep(1000);
    } catch (InterruptedException e) {
      // On interruption the thread's interrupt flag is restored, and nothing is added to the pane.
      PdfUtil.log.log(Level.SEVERE, e.getMessage(), e);
      Thread.currentThread().interrupt();
      return;
    }

    boolean isFromHistoryChartExporter = false;
    if(op != null)
    {
      // This is true only when the export's base ord target is a history chart itself; a null op
      // counts as false.
      isFromHistoryChartExporter = op.getBaseOrdTarget().get() instanceof BHistoryChart;
    }

    if(isFromHistoryChartExporter)
    {
      // add history label
      BLabel lblName  = new BLabel("history:" + history.getHistory().getNavDisplayName(BHistory.FULL_DISPLAY_NAME_CX));
      // The range label shows the resolved fixed range, not the widget's original dynamic one.
      BLabel lblRange = new BLabel(BHistoryTableToPdf.getRangeStr(range, op));

      lblName.setFont(BFont.make(lex.getText("pdf.propertySheetToPdf.font")));
      lblName.setHalign   (BHalign.left);
      lblRange.setHalign  (BHalign.left);

      add(null, lblName);
      add(null, lblRange);
      add(null, new BLabel(""));
    }

    add(null, chart.popChartPane());

    setupPane();

    // This runs after setupPane, so the source widget's layout is what the pane ends up with.
    if(!isFromHistoryChartExporter)
    {
      // keep the source widget's layout when not exported from a history chart
      setLayout(widget.getLayout());
    }
  }

  /**
   * This lexicon supplies the font text for the name label.
   */
  private static Lexicon lex = Lexicon.make("pdf");
}
