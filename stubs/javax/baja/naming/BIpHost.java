// Stand-in for the framework naming (javax.baja.naming): a host known by its IP address or name.
package javax.baja.naming;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BIpHost
  extends BHost
{
  public BIpHost(String hostname) { this.hostname = hostname; }

  public String getHostname() { return hostname; }
  public String toString() { return hostname; }
  /** The host's ord: "ip:" and its name. */
  public BOrd getAbsoluteOrd() { return BOrd.make("ip:" + hostname); }
  public BOrd getNavOrd() { return getAbsoluteOrd(); }

  /** Whether the host is named by a numeric (IPv4 or IPv6) address. */
  public boolean isNumericAddress() { return hostname.matches("[0-9.]+") || hostname.contains(":"); }

  /** The host's numeric address (resolved from its name when it has none). */
  public String getNumericAddress(boolean resolve) throws java.net.UnknownHostException
  {
    return isNumericAddress() || !resolve ? hostname : java.net.InetAddress.getByName(hostname).getHostAddress();
  }

  private final String hostname;

  @Override public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BIpHost.class);
}
