// Stand-in for the chart module's axis spec of a binding (javax.baja.chart.binding.BDiscreteAxisSpec):
// the binding's values are plotted on a discrete axis.
package javax.baja.chart.binding;

import javax.baja.sys.BStruct;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BDiscreteAxisSpec
  extends BStruct
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDiscreteAxisSpec.class);
}
