// Stand-in for the workbench's view binding (javax.baja.workbench.view.BWbViewBinding): under a
// view embedded in a px display, it loads the view with the object its ord resolves to.
package javax.baja.workbench.view;

import javax.baja.naming.OrdTarget;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BBinding;

public class BWbViewBinding
  extends BBinding
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BWbViewBinding.class);

  /** The binder resolved the ord: the view is loaded with its target (once). */
  @Override
  public void targetChanged(OrdTarget target)
  {
    boolean first = !isBound();
    super.targetChanged(target);
    if (first && getParent() instanceof BWbView) ((BWbView)getParent()).loadValue(target.get(), target);
  }
}
