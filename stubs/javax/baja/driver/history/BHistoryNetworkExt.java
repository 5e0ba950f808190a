// Stand-in for the driver framework's history policies (javax.baja.driver.history): the network's
// rules for histories that devices push here; makeConfig gives the local config of one.
package javax.baja.driver.history;

import javax.baja.driver.BNetworkExt;
import javax.baja.history.BHistoryConfig;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BHistoryNetworkExt
  extends BNetworkExt
{
  /** The config that a history pushed here gets: the device's config as it is. */
  public BHistoryConfig makeConfig(BHistoryConfig config) { return config; }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BHistoryNetworkExt.class);
}
