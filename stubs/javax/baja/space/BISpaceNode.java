// Stand-in for the framework's spaces (javax.baja.space): a node of a space (a component of the
// station's tree), which knows whether it is mounted and its ord within its session.
package javax.baja.space;

import javax.baja.naming.BOrd;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public interface BISpaceNode
{
  boolean isMounted();
  BOrd getOrdInSession();
  default boolean isPendingMove() { return false; }

  Type TYPE = Sys.loadType(BISpaceNode.class);
}
