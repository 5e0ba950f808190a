// Stand-in for the UI toolkit's binding (javax.baja.ui.BBinding): ties a widget to an ord.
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
  public boolean isBound() { return target != null; }
  public OrdTarget getTarget() { return target; }

  private OrdTarget target;
}
