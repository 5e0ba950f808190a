// Stand-in for the framework's session contract (javax.baja.naming.BISession): a connection to a host.
package javax.baja.naming;

import javax.baja.sys.BIObject;

public interface BISession extends BIObject
{
  boolean isConnected();
  void disconnect();
  default BOrd getNavOrd() { return BOrd.NULL; }
}
