package com.tridium.nc.history;

import com.tridium.driver.util.DrUtil;
import com.tridium.nc.BCloudDevice;
import com.tridium.nc.CloudUtilities;
import com.tridium.ndriver.BNNetwork;

import java.util.logging.Logger;

import javax.baja.control.trigger.BManualTriggerMode;
import javax.baja.control.trigger.BTimeTrigger;
import javax.baja.driver.history.BHistoryExport;
import javax.baja.history.BHistoryId;
import javax.baja.naming.BOrd;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Slot;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.IFuture;
import javax.baja.util.Invocation;

/**
 * Nearly same as BHistoryExport, except with a few more custom behaviors that are not in the
 * superclass.
 */
@NiagaraType

@NiagaraProperties({
  @NiagaraProperty(
                   name = "historyId",
                   type = "history:HistoryId",
                   defaultValue = "BHistoryId.NULL",
                   override = true,
                   flags = Flags.READONLY
  ),
  @NiagaraProperty(
    name = "sourceOrd",
    type = "BOrd",
    defaultValue = "BOrd.DEFAULT",
    flags = Flags.READONLY
  ),
  @NiagaraProperty(
                   name = "lastSentToCloud",
                   type = "BAbsTime",
                   defaultValue = "BAbsTime.NULL",
                   flags = Flags.READONLY
  ),
  @NiagaraProperty(
                   name = "executionTime",
                   type = "BTimeTrigger",
                   defaultValue = "new BTimeTrigger(BManualTriggerMode.make())",
                   override = true,
                   flags = Flags.READONLY | Flags.TRANSIENT | Flags.HIDDEN
  )
}
)
public class BCloudHistoryExport
  extends BHistoryExport
{

  ////////////////////////////////////////////////////////////////
  // Properties
  ////////////////////////////////////////////////////////////////

  @SuppressWarnings("javadoc")
  public static final Property historyId = newProperty(Flags.READONLY,
                                                       BHistoryId.NULL,
                                                       null);

  @SuppressWarnings("javadoc")
  public static final Property sourceOrd = newProperty(Flags.READONLY, BOrd.DEFAULT, null);

  /**
   * Get the {@link #sourceOrd sourceOrd} property.
   */
  public BOrd getSourceOrd()
  {
    return (BOrd) get(sourceOrd);
  }

  /**
   * Set the {@link #sourceOrd sourceOrd} property.
   */
  public void setSourceOrd(BOrd v)
  {
    set(sourceOrd, v, null);
  }

  @SuppressWarnings("javadoc")
  public static final Property lastSentToCloud = newProperty(Flags.READONLY,
                                                             BAbsTime.NULL,
                                                             null);
  /**
   * Get the {@link #lastSentToCloud lastSentToCloud} property.
   */
  public BAbsTime getLastSentToCloud()
  {
    return (BAbsTime) get(lastSentToCloud);
  }

  /**
   * Set the {@link #lastSentToCloud lastSentToCloud} property.
   */
  public void setLastSentToCloud(BAbsTime v)
  {
    set(lastSentToCloud, v, null);
  }

  @SuppressWarnings("javadoc")
  public static final Property executionTime = newProperty(Flags.READONLY | Flags.TRANSIENT | Flags.HIDDEN,
                                                           new BTimeTrigger(BManualTriggerMode.make()),
                                                           null);

  ////////////////////////////////////////////////////////////////
  // Type
  ////////////////////////////////////////////////////////////////

  @Override
  public Type getType()
  {
    return TYPE;
  }

  public static final Type TYPE = Sys.loadType(BCloudHistoryExport.class);

  @Override
  public void started() throws Exception
  {
    // The superclass must start first, because the execute slot it provides is only hidden
    // afterward. Registration runs last so that the device extension sees a running export.
    super.started();
    Slot executeSlot = getSlot("execute");
    setFlags(executeSlot, executeSlot.getDefaultFlags() | Flags.HIDDEN);
    registerWithDeviceExt();
  }

  @Override
  public void stopped() throws Exception
  {
    super.stopped();
    // This unregisters the component that was cached at the last successful registration. If
    // registration never succeeded, source is still null and that null is passed on.
    historyDeviceExt().unregisterHistoryExport(source, this);
  }

  @Override
  public void changed(Property p, Context cx)
  {
    super.changed(p, cx);
    // Property changes made while stopped, such as those during load, must not touch the device
    // extension. started() registers anyway.
    if(!isRunning())
    {
      return;
    }

    // A new historyId can resolve to a different source. The old binding is therefore dropped
    // before rebinding, so the device extension never holds two sources for one export.
    if (p.equals(historyId))
    {
      historyDeviceExt().unregisterHistoryExport(source, this);
      setSourceOrd(BOrd.DEFAULT);
      registerWithDeviceExt();
    }
  }

  @Override
  @SuppressWarnings("rawtypes")
  protected IFuture postExecute(Action action, BValue arg, Context cx)
  {
    // Actions are queued on the network's async worker instead of running on the caller's thread.
    // This assumes the device's network is a BNNetwork, and a ClassCastException is thrown
    // otherwise.
    return ((BNNetwork) getDevice().getNetwork()).postAsync(new Invocation(this, action, arg, cx));
  }

  //Execute is disabled here.
  public void doExecute()
  {
    // execute is a no-op on purpose, because the device extension does the exporting. It is also
    // hidden in started(), so it is normally not invoked from the UI.
    log.fine("BCloudHistoryExport execute invoked. This action has been disabled; please use the BCloudHistoryDeviceExt to export histories.");
    //Don't actually exportHistory, because the BCloudHistoryDeviceExt will do it for us.
  }

  /**
   * Get the cloud driver device.
   * <p>
   * Traverses the space upwards to find the device.
   *
   * @see #getParent()
   * @see #getDevice()
   */
  public final BCloudDevice getCloudConnectorDevice()
  {
    return (BCloudDevice) DrUtil.getParent(this, BCloudDevice.TYPE);
  }

  /**
   * Returns the device extension.
   */
  private BCloudHistoryDeviceExt historyDeviceExt()
  {
    return (BCloudHistoryDeviceExt) CloudUtilities.getParent(this, BCloudHistoryDeviceExt.TYPE);
  }

  /*
   * Register the exported history's source with the CloudHistoryDeviceExt.
   * If the historyId property is changed, this is called again to rebind to the new history.
   */
  void registerWithDeviceExt()
  {
    logDbg.fine("CHE.registerWithDeviceExt(): sourceOrd=" + getSourceOrd());

    BObject srcObj = null;

    try
    {
      // An empty sourceOrd is filled in once from the historyId through the device extension.
      // After that the stored ord is reused until the historyId changes.
      if ( getSourceOrd().isNull() )
      {
        logDbg.finest("sourceOrd.isNull! attempt to get ord from historyId [" + getHistoryId() + "] by calling CHDE.getSourceOrdForHistoryId()");
        setSourceOrd(historyDeviceExt().getSourceOrdForHistoryId(getHistoryId()));
      }

      logDbg.finest("After trying to set ord; sourcOrd=" + getSourceOrd());

      // The lookup may still return a null ord, for example when no source is known. In that case
      // nothing is registered and source keeps its previous value.
      if (!getSourceOrd().isNull())
      {
        srcObj = getSourceOrd().get(this);
        if ( srcObj != null )
        {
          source = srcObj.asComponent();

          historyDeviceExt().registerHistoryExport(source, this);
        }
      }
    }
    catch (Exception e)
    {
      // Registration failures are logged and swallowed, so a bad ord never stops the component
      // from starting. srcObj is null here if resolution itself threw.
      log.warning(String.format("Could not register cloud history export %s (historyId %s) with device ext: source is %s",
                                getName(), getHistoryId(), srcObj)
      );
    }
  }

    /*
        Private / internal properties / methods
    */
  private static final Logger log = Logger.getLogger("ncloud.history");
  private static final Logger logDbg = Logger.getLogger("ncloud.history.dbg");

  private BComponent source;
}
