// Stand-in for the driver framework's history descriptors (javax.baja.driver.history): the import of
// a device's history into the local history database. Polled on demand while the history is
// watched, when onDemandPollEnabled.
package javax.baja.driver.history;

import javax.baja.history.BHistoryConfig;
import javax.baja.sys.BasicContext;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public abstract class BHistoryImport
  extends BArchiveDescriptor
{
  public static final Property onDemandPollEnabled = newProperty(0, false, null);
  public boolean getOnDemandPollEnabled() { return getBoolean(onDemandPollEnabled); }
  /** How often the history is polled while it is watched. */
  public static final Property onDemandPollFrequency = newProperty(0, javax.baja.driver.util.BPollFrequency.normal, null);

  /** The context of an execution that a poll asks for and waits on. */
  public static final Context syncHistoryPoll = new BasicContext();

  /** The config of the local history made from the device's config of it. */
  public BHistoryConfig makeLocalConfig(BHistoryConfig remote)
  {
    return (BHistoryConfig)remote.newCopy();
  }

  /** Add the change to the count of watchers of the history; the new count. */
  public synchronized int updateHistorySubscriptionCount(int change)
  {
    subscriptions = Math.max(0, subscriptions + change);
    return subscriptions;
  }

  private int subscriptions;

  /** Values that replace those of the remote history's configuration, by name. */
  public static final Property configOverrides = newProperty(0, new javax.baja.util.BFolder(), null);
  public javax.baja.sys.BComponent getConfigOverrides() { return (javax.baja.sys.BComponent)get(configOverrides); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BHistoryImport.class);
}
