// Stand-in for the framework's spaces (javax.baja.space): the space of a component tree, here the
// stand-in station's tree (or a tree of its own, such as a loaded file's).
package javax.baja.space;

import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BComponentSpace extends BObject
{
  public BComponentSpace(BComponent root) { this.root = root; }

  public BComponent getRootComponent() { return root; }

  /** The count of components in the space. */
  public int getComponentCount() { return count(root); }
  private static int count(BComponent c) { int n = 1; for (BComponent k : c.getChildComponents()) n += count(k); return n; }

  /** Brings a proxy space up to date with its station; a local space always is. */
  public void sync() {}

  /** The ord of the space within its session: the station's components are under "station:|". */
  public javax.baja.naming.BOrd getOrdInSession() { return javax.baja.naming.BOrd.make("station:"); }

  /** True for a client-side proxy of a remote station's space; never here. */
  public boolean isProxyComponentSpace() { return false; }

  /** Loads the slots of components on demand (a proxy space's); none in the station's own space. */
  public LoadCallbacks getLoadCallbacks() { return null; }

  public interface LoadCallbacks
  {
    javax.baja.sys.Slot loadSlot(BComponent c, String name);
  }

  /** A transaction that batches changes made in the space. */
  public javax.baja.sync.Transaction newTransaction() { return new javax.baja.sync.Transaction(); }

  public static final Type TYPE = Sys.loadType(BComponentSpace.class);
  public Type getType() { return TYPE; }

  /** Mix-in types (BIMixIn) are added to the components of the type that they extend. */
  public void enableMixIn(Type mixIn) { mixIns.add(mixIn); }
  public void disableMixIn(Type mixIn) { mixIns.remove(mixIn); }
  public boolean isMixInEnabled(Type mixIn) { return mixIns.contains(mixIn); }

  private final java.util.Set<Type> mixIns = java.util.concurrent.ConcurrentHashMap.newKeySet();
  private final BComponent root;
}
