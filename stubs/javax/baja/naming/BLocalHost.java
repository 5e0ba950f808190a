// Stand-in for the framework's naming (javax.baja.naming): this machine as the base that ords
// are resolved against.
package javax.baja.naming;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BLocalHost
  extends BHost
  implements BISession
{
  /** This machine is always at hand. */
  public boolean isConnected() { return true; }
  public String getHostname() { return "localhost"; }
  /** Named by its host name, as the other hosts are ("ip:" + host makes its ord). */
  public String toString() { return getHostname(); }

  public static final BLocalHost INSTANCE = new BLocalHost();

  private BLocalHost() {}

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BLocalHost.class);
}
