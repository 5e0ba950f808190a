// Stand-in for the framework's virtual components (javax.baja.virtual): a component made on demand
// to stand for something outside the station's tree.
package javax.baja.virtual;

import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BVirtualComponent extends BComponent
{
  /** The host the component's space is on; the stand-in's spaces are all on this one. */
  public javax.baja.naming.BHost getHost() { return javax.baja.naming.BLocalHost.INSTANCE; }

  /** The gateway the component stands under: found up its parents, else from its space. */
  public BVirtualGateway getVirtualGateway()
  {
    for (javax.baja.sys.BComplex p = getParent(); p != null; p = p.getParent())
      if (p instanceof BVirtualGateway) return (BVirtualGateway)p;
    javax.baja.space.BComponentSpace s = getComponentSpace();
    return s instanceof BVirtualComponentSpace ? ((BVirtualComponentSpace)s).getVirtualGateway() : null;
  }

  /** The ord the category service keys the component's categories by: its slot ord in the station. */
  public javax.baja.naming.BOrd getCategorizableOrd() { return getNavOrd(); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BVirtualComponent.class);
}
