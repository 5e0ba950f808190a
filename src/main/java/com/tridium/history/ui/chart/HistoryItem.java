/*
 * Holds one history chosen for charting, together with the brush it is drawn with (red by default)
 * and its chart type (line by default). `getHistory` looks the stored history's id up again in a
 * given history space, and `copy` duplicates the item with the same history, brush and type
 * references. The chart type constants are type specs in the "chart" module.
 */
package com.tridium.history.ui.chart;

import com.tridium.history.BHistory;

import javax.baja.gx.BBrush;
import javax.baja.gx.BColor;
import javax.baja.history.BHistorySpace;
import javax.baja.history.BIHistory;
import javax.baja.history.HistorySpaceConnection;
import javax.baja.util.BTypeSpec;

public class HistoryItem
{
  public HistoryItem(BIHistory history)
  {
    this.history = history;
    // Red is only a starting value; `HistoryListModel.doAdd` replaces it with a palette colour
    // that no other item uses.
    this.brush = BColor.red.toBrush();
    this.chartType = LineChart;
  }
  
  /**
   * The result comes from the given space, looked up by id, not from the stored object.
   * Try-with-resources closes the connection, opened with a null context, once the lookup returns.
   */
  public BIHistory getHistory(BHistorySpace space)
  {
    try(HistorySpaceConnection conn = space.getConnection(null))
    {
      return conn.getHistory(history.getId());
    }
  }

  public BBrush getBrush() { return brush; }
  
  public void setBrush(BBrush b) { brush = b; }

  public BTypeSpec getChartType() { return chartType; }
  
  public void setChartType(BTypeSpec t) { chartType = t; }

  /**
   * A shallow copy: the history, brush and type spec objects are shared with the original.
   */
  public HistoryItem copy()
  { 
    HistoryItem copy = new HistoryItem(history);    
    copy.brush     = brush;
    copy.chartType = chartType;
    return copy;
  } 
  
  public String toString()
  {
    return history.getNavDisplayName(BHistory.FULL_DISPLAY_NAME_CX);
  }
  
  /**
   * `ts` builds each spec as module "chart" plus the given type name.
   */
  public static final BTypeSpec LineChart          = ts("LineChart");
  public static final BTypeSpec AreaChart          = ts("AreaChart");
  public static final BTypeSpec BarChart           = ts("BarChart");
  public static final BTypeSpec PieChart           = ts("PieChart");
  public static final BTypeSpec StackedBarChart    = ts("StackedBarChart");
  public static final BTypeSpec DiscreteLineChart  = ts("DiscreteLineChart");
  public static final BTypeSpec DiscreteAreaChart  = ts("DiscreteAreaChart");
    
////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  static BTypeSpec ts(String cls) { return BTypeSpec.make("chart", cls); }

  private BIHistory  history;
  private BBrush     brush;
  private BTypeSpec  chartType;

}
