package com.tridium.niagaraSystemIndex;

import com.tridium.systemIndex.BSystemIndexSource;

import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BNiagaraNetworkSystemIndexSource is the extension that provides the global indexer to the NiagaraNetwork
 */
@NiagaraType
@NiagaraProperty(
  name = "globalNiagaraNetworkIndexer",
  type = "BNiagaraNetworkSystemIndexer",
  defaultValue = "new BNiagaraNetworkSystemIndexer()"
)
@SuppressWarnings("PMD.TooManyMethods")
public final class BNiagaraNetworkSystemIndexSource
  extends BSystemIndexSource
{
/*-
 class BNiagaraNetworkSystemIndexSource
{
-*/
  
/*-<editor-fold desc="globalNiagaraNetworkIndexer">-*/
  
  /**
   * Slot for the {@code globalNiagaraNetworkIndexer} property.
   * @see #getGlobalNiagaraNetworkIndexer
   * @see #setGlobalNiagaraNetworkIndexer
   */
  public static final Property globalNiagaraNetworkIndexer = 
    newProperty(0, new BNiagaraNetworkSystemIndexer(), null);

  /**
   * Get the {@code globalNiagaraNetworkIndexer} property.
   * @see #globalNiagaraNetworkIndexer
   */
  public BNiagaraNetworkSystemIndexer getGlobalNiagaraNetworkIndexer() { 
    return (BNiagaraNetworkSystemIndexer)get(globalNiagaraNetworkIndexer); 
  }

  /**
   * Set the {@code globalNiagaraNetworkIndexer} property.
   * @see #globalNiagaraNetworkIndexer
   */
  public void setGlobalNiagaraNetworkIndexer(BNiagaraNetworkSystemIndexer v) { 
    set(globalNiagaraNetworkIndexer, v, null); 
  }

/*-</editor-fold>-*/

/*-<editor-fold desc="type">-*/
  
  @Override
  public Type getType() { return TYPE; }

  /** The class type for BNiagaraNetworkSystemIndexSource */
  public static final Type TYPE = Sys.loadType(BNiagaraNetworkSystemIndexSource.class);
  
  /**
   * The source advertises its own type as its only service type, so service lookups by this type
   * resolve to this instance.
   */
  @Override
  public Type[] getServiceTypes() { return serviceTypes; }

  /** The only service that this source supports */
  private static final Type[] serviceTypes =
    {
      BNiagaraNetworkSystemIndexSource.TYPE
    };
  
/*-</editor-fold>-*/

/*-<editor-fold desc="service">-*/

  /**
   * When this service is started, we want to make sure that our extension
   * mixin is added to the global NiagaraNetwork's Niagara Stations.
   *
   * @see #started()
   */
  @Override
  public void serviceStarted()
    throws Exception
  {
    // The mixin is enabled only while operational; an unlicensed or faulted source leaves stations
    // without the index extension.
    if (isOperational())
    {
      getComponentSpace().enableMixIn(BNiagaraSystemIndexDeviceExt.TYPE);
    }
  }
  
  /**
   * When this service is started, we want to make sure that our extension
   * mixin is added to the global NiagaraNetwork's Niagara Stations.
   *
   * @see #serviceStarted()
   */
  @Override
  public void started()
    throws Exception
  {
    serviceStarted();
  }
  
  /**
   * When this service is stopped, we need to remove our mix-in extension
   * from the global NiagaraNetwork's Niagara Stations.
   */
  @Override
  public void serviceStopped()
    throws Exception
  {
    // Disabling is unconditional, so a stop always removes the extension even if the source became
    // unoperational after starting.
    getComponentSpace().disableMixIn(BNiagaraSystemIndexDeviceExt.TYPE);
  }
  
  /**
   * Mounting of the station happens at the enabled time, and the
   * serviceStarted hook is not called when items get enabled due to
   * having been added to a station.  As such, we need to override
   * enabled and mount the mixin when enabled.
   * This is expected to be called after serviceStarted.
   */
  @Override
  protected void enabled()
  {
    // Same guard as serviceStarted; enabling twice relies on the component space tolerating a
    // repeated enableMixIn of one type.
    if (isOperational())
    {
      getComponentSpace().enableMixIn(BNiagaraSystemIndexDeviceExt.TYPE);
    }
  }
  
  /**
   * Similar to enabled, we want to ensure that when this is disabled, we
   * unmount the mixin.  This is expected to be called before serviceStopped.
   */
  @Override
  protected void disabled()
  {
    // Unconditional like serviceStopped, so a later serviceStopped repeats this removal.
    getComponentSpace().disableMixIn(BNiagaraSystemIndexDeviceExt.TYPE);
  }
  
/*-</editor-fold>-*/
}
