// Stand-in for the framework's spaces (javax.baja.space.BISpace): a space of objects (a component tree,
// a file system) that is a node of the nav tree and may be mounted in a host and session.
package javax.baja.space;

import javax.baja.nav.BINavNode;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public interface BISpace
  extends BINavNode
{
  default boolean isSpaceReadonly() { return false; }
  default boolean isMounted() { return true; }

  Type TYPE = Sys.loadType(BISpace.class);
}
