// Stand-in for the chart module's axis (javax.baja.chart.BAxis): the scale of one chart dimension;
// nothing is drawn.
package javax.baja.chart;

import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public abstract class BAxis
  extends BObject
{
  @Override public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAxis.class);
}
