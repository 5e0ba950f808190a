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

  /** The IP host of the name made before in this process; null when there is none (the caller mounts one). */
  public static BHost getHost(String hostname)
  {
    synchronized (HOSTS) { for (BHost h : HOSTS) if (h instanceof BIpHost && hostname.equals(h.getHostname())) return h; }
    return null;
  }

  /** The display name: the format the user gave (its "%getDefaultNavDisplayName%" is the host name), else the host name. */
  public String getNavDisplayName(javax.baja.sys.Context cx)
  {
    return navDisplayFormat == null || navDisplayFormat.isEmpty() ? getHostname() : navDisplayFormat.replace("%getDefaultNavDisplayName%", getHostname());
  }
  public String getNavDisplayFormat() { return navDisplayFormat; }
  public void setNavDisplayName(String format) { navDisplayFormat = format; }
  private String navDisplayFormat;

  /** True if a session to this host is connected. */
  public boolean isConnected()
  {
    for (javax.baja.nav.BINavNode n : getNavChildren()) if (n instanceof BISession && ((BISession)n).isConnected()) return true;
    return false;
  }

  /** The sessions to this host (its nav children that are sessions). */
  public BISession[] getChildSessions()
  {
    List<BISession> r = new ArrayList<>();
    for (javax.baja.nav.BINavNode n : getNavChildren()) if (n instanceof BISession) r.add((BISession)n);
    return r.toArray(new BISession[0]);
  }

  /** Disconnect the host's sessions and take it out of the host list. */
  public void close()
  {
    disconnect();
    synchronized (HOSTS) { HOSTS.remove(this); }
  }

  /** Close every session to this host. */
  public void disconnect() {}

  /** Adds a nav child (a session to the host) under its nav name. */
  public void addNavChild(javax.baja.nav.BINavNode child) { synchronized (navKids) { navKids.add(child); } }
  public void removeNavChild(javax.baja.nav.BINavNode child) { synchronized (navKids) { navKids.remove(child); } }
  /** The host's sessions, then its child components. */
  public javax.baja.nav.BINavNode[] getNavChildren()
  {
    List<javax.baja.nav.BINavNode> r;
    synchronized (navKids) { r = new ArrayList<>(navKids); }
    r.addAll(java.util.Arrays.asList(super.getNavChildren()));
    return r.toArray(new javax.baja.nav.BINavNode[0]);
  }
  private final List<javax.baja.nav.BINavNode> navKids = new ArrayList<>();

  private static final List<BHost> HOSTS = new ArrayList<>();

  /** Mounts the host in the local host's nav tree (the host list). */
  public static void mount(BHost host) { synchronized (HOSTS) { if (!HOSTS.contains(host)) HOSTS.add(host); } }
}
