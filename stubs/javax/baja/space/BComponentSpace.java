// Stand-in for the framework's spaces (javax.baja.space): the space of a component tree, here the
// stand-in station's tree (or a tree of its own, such as a loaded file's).
package javax.baja.space;

import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BComponentSpace extends BSpace
  implements javax.baja.category.BICategorizable, javax.baja.security.BIProtected
{
  /** The categories of the space: its root component's. */
  public javax.baja.category.BCategoryMask getCategoryMask() { return root == null ? javax.baja.category.BCategoryMask.NULL : root.getCategoryMask(); }
  public javax.baja.category.BCategoryMask getAppliedCategoryMask() { return root == null ? javax.baja.category.BCategoryMask.NULL : root.getAppliedCategoryMask(); }

  public BComponentSpace(BComponent root) { super("station"); this.ordInSession = null; setRootComponent(root); }

  /** A space of its own (such as a file's), named, found in its session by the ord. */
  public BComponentSpace(String name, LoadCallbacks callbacks, javax.baja.naming.BOrd ordInSession)
  {
    super(name);
    this.ordInSession = ordInSession;
  }

  public BComponent getRootComponent() { return root; }

  /** Makes the component the root of this space (null: the space is emptied). */
  public void setRootComponent(BComponent c)
  {
    if (root != null) SPACES.remove(root);
    root = c;
    if (c != null) SPACES.put(c, this);
  }

  /** The space a tree's root component is the root of; null for a loose one. */
  public static BComponentSpace spaceOf(BComponent root) { return SPACES.get(root); }
  private static final java.util.Map<BComponent, BComponentSpace> SPACES = java.util.Collections.synchronizedMap(new java.util.WeakHashMap<>());

  /** Called as a component of the space changes. */
  public void modified(BComponent c, javax.baja.sys.Context cx) {}
  /** Called as a value is added under a component of the space. */
  public void childParented(BComponent c, javax.baja.sys.Property p, javax.baja.sys.BValue v, javax.baja.sys.Context cx) {}
  /** Called as a value is removed from under a component of the space. */
  public void childUnparented(BComponent c, javax.baja.sys.Property p, javax.baja.sys.BValue v, javax.baja.sys.Context cx) {}

  /** The count of components in the space. */
  public int getComponentCount() { return count(root); }
  private static int count(BComponent c) { int n = 1; for (BComponent k : c.getChildComponents()) n += count(k); return n; }

  /** Called as a component of the space gets its first subscriber, and as its last one leaves: none to do in a local space. */
  public void componentSubscribed(BComponent c) {}
  public void componentUnsubscribed(BComponent c) {}

  /** Brings a proxy space up to date with its station; a local space always is. */
  public void sync() {}

  /** The ord of the space within its session: the station's components are under "station:|". */
  public javax.baja.naming.BOrd getOrdInSession() { return ordInSession != null ? ordInSession : javax.baja.naming.BOrd.make("station:"); }

  /** True for a client-side proxy of a remote station's space; never here. */
  public boolean isProxyComponentSpace() { return false; }

  /** A proxy space's component at the slot path from the base, loaded on demand; null: none to load. */
  public BComponent loadProxy(BComponent base, String slotPath) { return null; }

  /** The station's component a proxy of this space stands for (actions invoked on the proxy run there); null in a space of its own components. */
  public BComponent getProxiedComponent(BComponent proxy) { return null; }
  /** An action invoked on a proxy of this space whose station is another process's runs there: what it returned; null: it runs here. */
  public java.util.Optional<javax.baja.sys.BValue> invokeInStation(BComponent proxy, javax.baja.sys.Action action, javax.baja.sys.BValue arg, javax.baja.sys.Context cx) { return null; }
  /** An edit made on a proxy of this space (a property set, added, removed or renamed) is written to its station's component; none here. */
  public void proxyEdited(javax.baja.sys.BComponentEvent edit) {}

  /** Loads the slots of components on demand (a proxy space's); none in the station's own space. */
  public LoadCallbacks getLoadCallbacks() { return null; }


  /** A transaction that batches changes made in the space. */
  public javax.baja.sync.Transaction newTransaction() { return new javax.baja.sync.Transaction(this, null); }

  /** The component of the handle in the space; null when there is none (autoLoad: slots are loaded as needed). */
  public BComponent findByHandle(Object handle, boolean autoLoad) { return root == null || handle == null ? null : find(root, handle.toString()); }
  public BComponent findByHandle(Object handle) { return findByHandle(handle, true); }
  private static BComponent find(BComponent c, String handle)
  {
    if (handle.equals(String.valueOf(c.getHandle()))) return c;
    for (BComponent kid : c.getChildComponents()) { BComponent hit = find(kid, handle); if (hit != null) return hit; }
    return null;
  }

  public static final Type TYPE = Sys.loadType(BComponentSpace.class);
  public Type getType() { return TYPE; }

  /** Mix-in types (BIMixIn) are added to the components of the type that they extend. */
  public void enableMixIn(Type mixIn)
  {
    mixIns.add(mixIn);
    Class<?> cls = mixIn.getTypeClass();
    if (getRootComponent() != null && (BComponent.class.isAssignableFrom(cls) || javax.baja.sys.BAction.class.isAssignableFrom(cls))) mixIn(getRootComponent(), mixIn, new javax.baja.sys.BValue[1]);
  }

  /**
   * Gives each component of the tree that takes the mix-in and has none an instance of it: a component
   * mix-in where it is legal (its isParentLegal, the component's isChildLegal), an action mix-in on the
   * types the registry declares it an agent on.
   */
  private static void mixIn(BComponent c, Type mixIn, javax.baja.sys.BValue[] spare)
  {
    if (c.getType().is(mixIn)) return;
    if (c.getMixIn(mixIn) == null)
    {
      if (spare[0] == null) spare[0] = (javax.baja.sys.BValue)mixIn.getInstance();
      if ((!(spare[0] instanceof BComponent) || ((BComponent)spare[0]).isParentLegal(c) && c.isChildLegal((BComponent)spare[0]))
          && Sys.getRegistry().isAgent(mixIn.getTypeInfo(), c.getType().getTypeInfo()))
      {
        c.add(javax.baja.naming.SlotPath.escape(mixIn.getModuleName() + "_" + mixIn.getTypeName()), spare[0]);
        spare[0] = null;
      }
    }
    for (BComponent kid : c.getChildComponents()) mixIn(kid, mixIn, spare);
  }

  /** A component added to the space's tree (and those below it) takes the enabled mix-ins (components and actions) declared as agents on its type. */
  public void mixInsOn(BComponent c)
  {
    for (Type t : mixIns)
      if (BComponent.class.isAssignableFrom(t.getTypeClass()) || javax.baja.sys.BAction.class.isAssignableFrom(t.getTypeClass())) mixIn(c, t, new javax.baja.sys.BValue[1]);
  }

  public void disableMixIn(Type mixIn) { mixIns.remove(mixIn); }
  public boolean isMixInEnabled(Type mixIn) { return mixIns.contains(mixIn); }
  /** The mix-in types enabled on the space. */
  public Type[] getEnabledMixIns() { return mixIns.toArray(new Type[0]); }

  /** Whether the space may not be changed (a space of a read-only file); the station's may. */
  public boolean isSpaceReadonly() { return false; }

  private final java.util.Set<Type> mixIns = java.util.concurrent.ConcurrentHashMap.newKeySet();
  private BComponent root;
  private final javax.baja.naming.BOrd ordInSession;

  /** Pushes the component's state (to the given depth) to remote views of the space: none here. */
  public void update(javax.baja.sys.BComponent component, int depth) {}
}
