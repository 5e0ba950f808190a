// Stand-in for the framework's nav tree (javax.baja.nav.BNavRoot): the root of the nav tree, which
// hands nav events to its listeners.
package javax.baja.nav;

import java.util.concurrent.CopyOnWriteArrayList;

import javax.baja.naming.BOrd;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BNavRoot extends BObject implements BINavNode
{
  public static final BNavRoot INSTANCE = new BNavRoot();

  public String getNavName() { return "root"; }
  public BOrd getNavOrd() { return BOrd.make("local:"); }

  public void addNavListener(NavListener l) { listeners.addIfAbsent(l); }
  public void removeNavListener(NavListener l) { listeners.remove(l); }
  public NavListener[] getNavListeners() { return listeners.toArray(new NavListener[0]); }

  public void fireNavEvent(NavEvent event)
  {
    for (NavListener l : listeners)
    {
      try { l.navEvent(event); }
      catch (RuntimeException e) { e.printStackTrace(); }
    }
  }

  public static final Type TYPE = Sys.loadType(BNavRoot.class);
  public Type getType() { return TYPE; }

  private final CopyOnWriteArrayList<NavListener> listeners = new CopyOnWriteArrayList<>();
}
