// Stand-in for the framework's session contract (javax.baja.naming.BISession): a connection to a host.
package javax.baja.naming;

import javax.baja.sys.BIObject;

public interface BISession extends javax.baja.nav.BINavNode
{
  boolean isConnected();
  /** The host the session connects to (this machine by default). */
  default BHost getHost() { return BLocalHost.INSTANCE; }
  void disconnect();
  default BOrd getNavOrd() { return BOrd.NULL; }
  /** The ord that reaches the session from anywhere: its nav ord. */
  default BOrd getAbsoluteOrd() { return getNavOrd(); }
  /** The session's name in the nav tree. */
  default String getNavName() { return getType().getTypeName(); }
  /** The session's nav child of the name (such as its "station" space); none by default. */
  default javax.baja.nav.BINavNode getNavChild(String name) { return null; }
  /** The session's spaces (and other nav children). */
  default javax.baja.nav.BINavNode[] getNavChildren() { return new javax.baja.nav.BINavNode[0]; }
}
