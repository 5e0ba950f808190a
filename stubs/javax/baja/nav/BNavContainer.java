// Stand-in for the framework's nav container (javax.baja.nav.BNavContainer): only its filter of
// nav children down to the ones the user of a context may read.
package javax.baja.nav;

import java.util.ArrayList;
import java.util.List;

import javax.baja.security.BIProtected;
import javax.baja.sys.Context;

public final class BNavContainer
{
  private BNavContainer() {}

  /** The nodes that are not protected or whose permissions give the context operator read. */
  public static BINavNode[] filter(BINavNode[] nodes, Context cx)
  {
    List<BINavNode> kept = new ArrayList<>();
    for (BINavNode n : nodes)
      if (!(n instanceof BIProtected) || ((BIProtected) n).getPermissions(cx).hasOperatorRead()) kept.add(n);
    return kept.toArray(new BINavNode[0]);
  }
}
