// Stand-in for the chart module's discrete axis (javax.baja.chart.BDiscreteAxis): a scale of the
// given values (the states of a boolean or enum history).
package javax.baja.chart;

import javax.baja.sys.BIObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BDiscreteAxis
  extends BAxis
{
  public void setRange(BIObject[] range) { this.range = range; }
  public BIObject[] getRange() { return range; }

  @Override public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDiscreteAxis.class);

  private BIObject[] range = new BIObject[0];
}
