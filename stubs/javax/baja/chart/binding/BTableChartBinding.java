// Stand-in for the chart module's table binding (javax.baja.chart.binding.BTableChartBinding): its
// ord resolves to a table (such as a history query); the x and y columns make the series.
package javax.baja.chart.binding;

import javax.baja.chart.Series;
import javax.baja.chart.TableSeries;
import javax.baja.collection.BITable;
import javax.baja.gx.BBrush;
import javax.baja.sys.BObject;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BTableChartBinding
  extends BChartBinding
{
  public static final Property xColumn = newProperty(0, BColumnIdentifier.makeTableColumn("timestamp"), null);
  public static final Property yColumn = newProperty(0, BColumnIdentifier.makeTableColumn("value"), null);
  public static final Property brush = newProperty(0, BBrush.NULL, null);

  public BColumnIdentifier getXColumn() { return (BColumnIdentifier)get(xColumn); }
  public void setXColumn(BColumnIdentifier v) { set(xColumn, v, null); }
  public BColumnIdentifier getYColumn() { return (BColumnIdentifier)get(yColumn); }
  public void setYColumn(BColumnIdentifier v) { set(yColumn, v, null); }
  public BBrush getBrush() { return (BBrush)get(brush); }
  public void setBrush(BBrush v) { set(brush, v, null); }

  /** Plots the values on the given x axis. */
  public void setXAxis(BDiscreteAxisSpec spec) { add("xAxis", spec); }

  /** The series of the resolved table's x and y columns. */
  @SuppressWarnings("rawtypes")
  public Series createSeries()
  {
    BObject t = getOrd().resolve().get();
    if (!(t instanceof BITable)) return null;
    TableSeries s = new TableSeries(null, (BITable)t, getXColumn().getColumnName(), getYColumn().getColumnName());
    s.setBrush(getBrush());
    return s;
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BTableChartBinding.class);
}
