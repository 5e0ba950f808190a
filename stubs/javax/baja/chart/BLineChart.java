// Stand-in for the chart module's line chart (javax.baja.chart.BLineChart).
package javax.baja.chart;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BLineChart
  extends BChart
{
  @Override public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BLineChart.class);
}
