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

  /** Add the slot of the virtual path name to the parent (a gateway makes it); null when it cannot. */
  protected javax.baja.sys.Property addVirtualSlot(BVirtualComponent parent, String virtualPathName) { return null; }

  /** The virtual child of the name under the parent: its slot, added by addVirtualSlot when not there yet. */
  public javax.baja.sys.Property resolveVirtualSlot(BVirtualComponent parent, String virtualPathName)
  {
    javax.baja.sys.Property p = parent.getProperty(VirtualPath.toSlotPathName(virtualPathName));
    return p != null ? p : addVirtualSlot(parent, virtualPathName);
  }

  /** Makes the virtual components of the ords (virtual paths in the gateway's space) that are not there yet. */
  public void ensureVirtualsLoaded(javax.baja.naming.BOrd[] ords)
  {
    for (javax.baja.naming.BOrd ord : ords)
    {
      try { ord.get(getVirtualSpace().getRootComponent()); }
      catch (RuntimeException e) { /* no virtual there: nothing to load */ }
    }
  }

  /** The space of the gateway's virtual components; its root is made by makeVirtualRoot and runs while the gateway runs. */
  public BComponentSpace getVirtualSpace()
  {
    if (space == null) { space = new BVirtualComponentSpace(makeVirtualRoot(), this); if (isRunning()) space.getRootComponent().start(); }
    return space;
  }

  /** The framework's started (11) and stopped (12) callbacks start and stop the space's root with the gateway. */
  @Override public Object fw(int x, Object a, Object b, Object c, Object d)
  {
    if (space != null && x == 11) space.getRootComponent().start();
    if (space != null && x == 12) space.getRootComponent().stop();
    return super.fw(x, a, b, c, d);
  }

  /** The root component of the gateway's virtual space (a gateway makes its own kind). */
  protected BVirtualComponent makeVirtualRoot() { return new BVirtualComponent(); }

  private BComponentSpace space;
}
