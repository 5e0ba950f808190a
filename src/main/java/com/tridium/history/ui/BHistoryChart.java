package com.tridium.history.ui;

import com.tridium.bql.util.BDynamicTimeRange;

import javax.baja.chart.BAbsTimeAxis;
import javax.baja.chart.BAxis;
import javax.baja.chart.BChart;
import javax.baja.chart.BChartPane;
import javax.baja.chart.BDiscreteAxis;
import javax.baja.chart.BDiscreteLineChart;
import javax.baja.chart.BLineChart;
import javax.baja.chart.BNumericAxis;
import javax.baja.chart.ChartSpec;
import javax.baja.chart.SimpleChartModel;
import javax.baja.chart.TableSeries;
import javax.baja.collection.BITable;
import javax.baja.history.BIHistory;
import javax.baja.history.BNumericTrendRecord;
import javax.baja.history.ext.BHistoryExt;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.timezone.BTimeZone;
import javax.baja.util.BTypeSpec;
import javax.baja.workbench.view.BWbView;

import com.tridium.history.BHistory;

/**
 * BHistoryChart is the chart view of a history: the values of its records in
 * the view's time range drawn over time, a line for numeric records and steps
 * for boolean, enum and string records.  A history extension shows the chart
 * of its history.  The time range is the context's "timeRange" facet, else
 * the default time range; deltas are drawn when the context's "delta" facet,
 * else the default, says so.
 */
public class BHistoryChart
  extends BWbView
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BHistoryChart.class);

  /** The range used when the load's context names none. */
  public void setDefaultTimeRange(BDynamicTimeRange range) { defaultRange = range; }

  /** Whether deltas are drawn when the load's context does not say. */
  public void setDefaultDelta(boolean delta) { defaultDelta = delta; }

  public BIHistory getHistory() { return history; }
  public BDynamicTimeRange getRange() { return range; }
  public boolean isDelta() { return delta; }

  /** True once the chart of the last load is built. */
  public boolean isReady() { return ready; }

  /** Takes the chart pane out of the view, to be shown elsewhere. */
  public BChartPane popChartPane()
  {
    BChartPane p = pane;
    if (p != null && p.getParent() == this) remove(p.getPropertyInParent());
    pane = null;
    return p;
  }

  protected void doLoadValue(BObject value, Context cx)
    throws Exception
  {
    ready = false;
    history = value instanceof BHistoryExt ? ((BHistoryExt)value).getHistory() : (BIHistory)value;
    BObject r = cx == null ? null : cx.getFacet("timeRange");
    range = r instanceof BDynamicTimeRange ? (BDynamicTimeRange)r : defaultRange;
    BObject d = cx == null ? null : cx.getFacet("delta");
    delta = d instanceof BBoolean ? ((BBoolean)d).getBoolean() : defaultDelta;

    pane = new BChartPane();
    pane.getHeader().setTitle(history.getNavDisplayName(BHistory.FULL_DISPLAY_NAME_CX));
    BITable<?> records = BHistoryTable.query(history, range, delta);
    if (records.getColumns().get("value") != null)
    {
      BTimeZone tz = history.getConfig().getTimeZone();
      TableSeries series = new TableSeries(history.getId().getHistoryName(), records, "timestamp", "value");
      boolean numeric = history.getRecordType().equals(BTypeSpec.make(BNumericTrendRecord.TYPE));
      BChart chart = numeric ? new BLineChart() : new BDiscreteLineChart();
      BAxis valueAxis = numeric ? new BNumericAxis() : new BDiscreteAxis();
      SimpleChartModel model = new SimpleChartModel();
      model.add(new ChartSpec(series, new BAbsTimeAxis(tz), valueAxis));
      chart.setModel(model);
      pane.add("chart", chart);
    }
    setContent(pane);
    ready = true;
  }

  private BIHistory history;
  private BDynamicTimeRange defaultRange = BDynamicTimeRange.DEFAULT;
  private BDynamicTimeRange range = BDynamicTimeRange.DEFAULT;
  private boolean defaultDelta;
  private boolean delta;
  private BChartPane pane;
  private volatile boolean ready;
}
