// Stand-in for the chart module's chart binding (javax.baja.chart.binding.BChartBinding): a binding
// under a chart whose target gives the chart a series. When the binder first hands it a target it
// is bound(); each target it is handed is a valueChanged().
package javax.baja.chart.binding;

import javax.baja.chart.Series;
import javax.baja.naming.OrdTarget;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BBinding;

public abstract class BChartBinding
  extends BBinding
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BChartBinding.class);

  /** The series the binding's target gives, or null. */
  public abstract Series createSeries();

  /** The target's object, or null while unbound. */
  public BObject get() { return getTarget() == null ? null : getTarget().get(); }

  @Override
  public void targetChanged(OrdTarget target)
  {
    boolean first = !isBound();
    super.targetChanged(target);
    if (first) bound();
    valueChanged();
  }

  /** Called when the binding gets its first target. */
  protected void bound() {}
  /** Called when the binding is released. */
  protected void unbound() {}
  /** Called with each new state of the target. */
  protected void valueChanged() {}
}
