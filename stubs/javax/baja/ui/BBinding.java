// Stand-in for the UI toolkit's binding (javax.baja.ui.BBinding): ties the widget it is a child of
// to an ord; the binder resolves the ord, hands the binding its target (fw 303) and calls
// targetChanged with each new state of the target.
package javax.baja.ui;

import javax.baja.naming.BOrd;
import javax.baja.naming.OrdTarget;
import javax.baja.sys.BComponent;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BBinding extends BComponent
{
  public static final Property ord = newProperty(0, BOrd.NULL, null);

  @Override public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBinding.class);

  public BOrd getOrd() { return (BOrd)get(ord); }
  public void setOrd(BOrd v) { set(ord, v == null ? BOrd.NULL : v, null); }
  public boolean isBound() { return target != null; }
  public OrdTarget getTarget() { return target; }
  /** The widget the binding is on: its parent. */
  public BWidget getWidget() { return getParent() instanceof BWidget ? (BWidget)getParent() : null; }

  /** The binder resolved the ord (again), or the target changed: keep it and update the widget. */
  public void targetChanged(OrdTarget target)
  {
    this.target = target;
    targetChanged();
  }

  /** The target (getTarget) changed: the widget is laid out and painted again. */
  public void targetChanged()
  {
    BWidget w = getWidget();
    if (w != null) { w.relayout(); w.repaint(); }
  }

  /** Tell the widget that the binding's target changed. */
  public void fireTargetChanged(Object event)
  {
    BWidget w = getWidget();
    if (w != null) w.bindingsChanged();
  }

  /** 303: the binder hands the binding its resolved target. */
  @Override public Object fw(int x, Object a, Object b, Object c, Object d)
  {
    if (x == 303) { target = (OrdTarget)a; return null; }
    return super.fw(x, a, b, c, d);
  }

  private OrdTarget target;
}
