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

  private final String hostname;

  @Override public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BIpHost.class);
}
