// Stand-in for the framework's naming: the session of the local station, which BOrd.toSession gives
// for the local host and the components of the station the program runs.
package javax.baja.naming;

import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BLocalSession
  extends BObject
  implements BISession
{
  public static final BLocalSession INSTANCE = new BLocalSession();

  private BLocalSession() {}

  public boolean isConnected() { return true; }
  public void disconnect() {}
  /** The local station's component space. */
  public javax.baja.nav.BINavNode[] getNavChildren()
  {
    javax.baja.space.BComponentSpace s = javax.baja.sys.Sys.getStation().getComponentSpace();
    return s == null ? new javax.baja.nav.BINavNode[0] : new javax.baja.nav.BINavNode[] { s };
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BLocalSession.class);
}
