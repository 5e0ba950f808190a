// Stand-in for the chart module's data series (javax.baja.chart.Series): rows of x/y values with
// their trend flags, the brush and pen the series is drawn with; modified() tells the chart.
package javax.baja.chart;

import javax.baja.gx.BBrush;
import javax.baja.gx.BPen;
import javax.baja.nre.util.SortUtil;
import javax.baja.sys.BFacets;
import javax.baja.sys.Type;

public abstract class Series
{
  public abstract String getName();
  public abstract int getRowCount();
  public abstract Object getValue(int row, int col);
  public abstract String getColumnName(int col);
  public String getColumnDisplayName(int col) { return getColumnName(col); }
  public Type getColumnType(int col) { return null; }
  public BFacets getColumnFacets(int col) { return BFacets.NULL; }
  public int getTrendFlags(int row) { return 0; }

  /** The least value of the column over the rows not hidden, or null. */
  public Object getMin(int col) { return extreme(col, -1); }
  /** The greatest value of the column over the rows not hidden, or null. */
  public Object getMax(int col) { return extreme(col, 1); }

  private Object extreme(int col, int sign)
  {
    Object r = null;
    for (int i = 0; i < getRowCount(); i++)
    {
      if (TrendFlags.isHidden(getTrendFlags(i))) continue;
      Object v = getValue(i, col);
      if (v != null && (r == null || sign * SortUtil.compare(v, r) > 0)) r = v;
    }
    return r;
  }

  public BBrush getBrush() { return brush; }
  public void setBrush(BBrush brush) { this.brush = brush; }
  public BPen getPen() { return pen; }
  public void setPen(BPen pen) { this.pen = pen; }

  /** The chart that draws the series, once it is in a chart model. */
  public BChart getChart() { return chart; }
  void setChart(BChart chart) { this.chart = chart; }

  /** Tells the chart the series' data changed. */
  protected void modified() { if (chart != null) chart.seriesModified(this); }

  /** One line of text: name, row count, x and y range. */
  public String describe()
  {
    return "series " + getName() + ": " + getRowCount() + " point(s)" +
      (getRowCount() == 0 ? "" : ", x " + getMin(0) + " .. " + getMax(0) + ", y " + getMin(1) + " .. " + getMax(1));
  }

  private BBrush brush = BBrush.NULL;
  private BPen pen = BPen.DEFAULT;
  private BChart chart;
}
