// Stand-in for the chart module's numeric axis (javax.baja.chart.BNumericAxis).
package javax.baja.chart;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BNumericAxis
  extends BAxis
{
  @Override public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNumericAxis.class);
}
