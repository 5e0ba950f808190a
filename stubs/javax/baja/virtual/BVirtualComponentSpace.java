// Stand-in for the framework's virtual components (javax.baja.virtual): the component space of a
// virtual gateway's components.
package javax.baja.virtual;

import javax.baja.space.BComponentSpace;
import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BVirtualComponentSpace
  extends BComponentSpace
{
  public BVirtualComponentSpace(BComponent root, BVirtualGateway gateway) { super(root); this.gateway = gateway; }

  public BVirtualGateway getVirtualGateway() { return gateway; }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BVirtualComponentSpace.class);

  private final BVirtualGateway gateway;
}
