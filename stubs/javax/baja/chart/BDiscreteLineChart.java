// Stand-in for the chart module's step chart of discrete values (javax.baja.chart.BDiscreteLineChart).
package javax.baja.chart;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BDiscreteLineChart
  extends BChart
{
  @Override public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDiscreteLineChart.class);
}
