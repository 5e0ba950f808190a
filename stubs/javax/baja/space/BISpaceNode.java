// Stand-in for the framework's spaces (javax.baja.space): a node of a space (a component of the
// station's tree), which knows whether it is mounted and its ord within its session.
package javax.baja.space;

import javax.baja.naming.BOrd;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public interface BISpaceNode
  extends javax.baja.nav.BINavNode
{
  /** True while the node is in its space; a node that does not say is. */
  default boolean isMounted() { return true; }
  BOrd getOrdInSession();
  /** The ord of the node within its space (its session ord by default). */
  default BOrd getOrdInSpace() { return getOrdInSession(); }
  default boolean isPendingMove() { return false; }
  /** What the context's user may do on the node; the stand-in station grants all. */
  default javax.baja.security.BPermissions getPermissions(javax.baja.sys.Context cx) { return javax.baja.security.BPermissions.all; }

  Type TYPE = Sys.loadType(BISpaceNode.class);
}
