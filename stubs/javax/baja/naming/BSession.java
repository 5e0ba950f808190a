// Stand-in for the framework's session (javax.baja.naming.BSession): a connection to a host, with its
// session information.
package javax.baja.naming;

import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public abstract class BSession extends BComponent implements BISession
{
  @Override public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BSession.class);

  /** What the session knows of itself and its host, or null. */
  public com.tridium.util.BSessionInfo getSessionInfo() { return null; }
}
