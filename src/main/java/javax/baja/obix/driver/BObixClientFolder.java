/*
 * Groups client devices under an oBIX network. On first access it finds that network by walking up
 * the parent chain and caches the result. started clears the cache, so the next lookup searches
 * again from the folder's current position.
 */
package javax.baja.obix.driver;

import javax.baja.driver.BDeviceFolder;
import javax.baja.sys.BComplex;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BObixClientFolder
  extends BDeviceFolder
{

////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////

  public final BObixNetwork getObixNetwork()
  {
    // When no ancestor is a BObixNetwork this returns null, and null is not cached, so every later
    // call searches again.
    if (network == null)
      for(BComplex cur = getParent(); cur != null; cur = cur.getParent())
        if (cur instanceof BObixNetwork) { network = (BObixNetwork)cur; break; }
    return network;
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BObixClientFolder.class);

  public final void started() throws Exception
  {
    network = null;
  }

  private BObixNetwork network;
}
