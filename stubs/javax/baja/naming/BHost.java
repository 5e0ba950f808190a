// Stand-in for the framework's host (javax.baja.naming.BHost): a machine the workbench talks to; the
// stand-in keeps the hosts made in this process.
package javax.baja.naming;

import java.util.ArrayList;
import java.util.List;

import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public abstract class BHost extends BComponent
{
  @Override public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BHost.class);

  protected BHost() { synchronized (HOSTS) { HOSTS.add(this); } }

  public static BHost[] getAllHosts() { synchronized (HOSTS) { return HOSTS.toArray(new BHost[0]); } }

  public abstract String getHostname();

  /** The host of the name: one made before in this process, else a new one. */
  public static BHost getHost(String hostname)
  {
    synchronized (HOSTS) { for (BHost h : HOSTS) if (hostname.equals(h.getHostname())) return h; }
    return new BHost() { public String getHostname() { return hostname; } public String toString() { return hostname; } };
  }

  public String getNavDisplayName(javax.baja.sys.Context cx) { return getHostname(); }

  /** Close every session to this host. */
  public void disconnect() {}

  private static final List<BHost> HOSTS = new ArrayList<>();
}
