// Stand-in for the framework's virtual gateway (javax.baja.virtual.BVirtualGateway): the entry to a space
// of virtual components made on demand.
package javax.baja.virtual;

import javax.baja.space.BComponentSpace;
import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BVirtualGateway extends BComponent
{
  @Override public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BVirtualGateway.class);

  /** Load the virtual slots of the component; the stand-in gateway has none to add. */
  public void loadVirtualSlots(BVirtualComponent vc) {}

  /** The space of the gateway's virtual components. */
  public BComponentSpace getVirtualSpace()
  {
    if (space == null) space = new BVirtualComponentSpace(new BComponent(), this);
    return space;
  }

  private BComponentSpace space;
}
