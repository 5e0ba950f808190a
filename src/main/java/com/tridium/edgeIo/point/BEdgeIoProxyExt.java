/*
 * Links one control point to one EdgeIo device point, identified by a numeric point id, and drives
 * the start and stop of that point's updates. On start, a point with a defined id under a device
 * that is not faulted is initialised, registered with its device, and has its updates checked at
 * once or later when the station reaches steady state. checkUpdates uses the point's disabled
 * status and the shared updateInitialized flag to choose between sending init plus an initial
 * write, or sending stop. Later pointMode and status changes go back through the same init and
 * stop calls. Outgoing values become digital, analog or count messages keyed by the point id and
 * sent through the network. Most messaging methods here are empty hooks or return constants.
 */
package com.tridium.edgeIo.point;

import com.tridium.driver.util.DrUtil;
import com.tridium.edgeIo.BEdgeIoDevice;
import com.tridium.edgeIo.BEdgeIoNetwork;
import com.tridium.edgeIo.enums.BEdgeIoTypeEnum;
import com.tridium.edgeIo.messages.EdgeIoMessage;
import com.tridium.edgeIo.messages.UpdateAnalog;
import com.tridium.edgeIo.messages.UpdateCount;
import com.tridium.edgeIo.messages.UpdateDigital;
import com.tridium.json.JSONObject;

import java.util.logging.Logger;

import javax.baja.driver.point.BDefaultProxyConversion;
import javax.baja.driver.point.BProxyExt;
import javax.baja.driver.point.BReadWriteMode;
import javax.baja.nre.annotations.Facet;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.status.BStatus;
import javax.baja.status.BStatusBoolean;
import javax.baja.status.BStatusNumeric;
import javax.baja.sys.BComponent;
import javax.baja.sys.BDynamicEnum;
import javax.baja.sys.BFacets;
import javax.baja.sys.BInteger;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.LinkCheck;
import javax.baja.sys.Property;
import javax.baja.sys.Slot;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * pointLabel, pointId and pointType are read-only here and are set only through the generated
 * setters; pointId is shown in hexadecimal and starts as UNDEFINED_POINTID.
 */
@NiagaraType
@NiagaraProperties({
  // Overrides the inherited conversion slot to keep the default conversion but attach EdgeIo and
  // driver field editors.
  @NiagaraProperty(
    name = "conversion",
    type = "BProxyConversion",
    defaultValue = "BDefaultProxyConversion.DEFAULT",
    override = true,
    facets = {
      @Facet(
        name = "BFacets.FIELD_EDITOR",
        value = "\"edgeIo:EdgeIoProxyConversionFE\""
      ),
      @Facet(
        name = "BFacets.UX_FIELD_EDITOR",
        value = "\"driver:ProxyConversionEditor\""
      )
    }
  ),
  @NiagaraProperty(
    name = "pointLabel",
    type = "String",
    defaultValue = "U",
    flags = Flags.READONLY
  ),
  @NiagaraProperty(
    name = "pointId",
    type = "int",
    defaultValue = "UNDEFINED_POINTID",
    flags = Flags.READONLY,
    facets = @Facet(name = "BFacets.RADIX", value = "BInteger.make(16)")
  ),
  @NiagaraProperty(
    name = "pointType",
    type = "BEdgeIoTypeEnum",
    defaultValue = "BEdgeIoTypeEnum.DEFAULT",
    flags = Flags.READONLY
  ),
  @NiagaraProperty(
    name = "pointMode",
    type = "BDynamicEnum",
    defaultValue = "BDynamicEnum.DEFAULT"
  )
})
public class BEdgeIoProxyExt extends BProxyExt
{
  
  // isDefined requires an id above zero, so both this value and 0 count as undefined.
  public static final int UNDEFINED_POINTID = -1;
  
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

////////////////////////////////////////////////////////////////
// Property "conversion"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code conversion} property.
   * @see #getConversion
   * @see #setConversion
   */
  public static final Property conversion = newProperty(0, BDefaultProxyConversion.DEFAULT, BFacets.make(BFacets.make("fieldEditor", "edgeIo:EdgeIoProxyConversionFE"), BFacets.make("uxFieldEditor", "driver:ProxyConversionEditor")));

////////////////////////////////////////////////////////////////
// Property "pointLabel"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code pointLabel} property.
   * @see #getPointLabel
   * @see #setPointLabel
   */
  public static final Property pointLabel = newProperty(Flags.READONLY, "U", null);
  
  /**
   * Get the {@code pointLabel} property.
   * @see #pointLabel
   */
  public String getPointLabel() { return getString(pointLabel); }
  
  /**
   * Set the {@code pointLabel} property.
   * @see #pointLabel
   */
  public void setPointLabel(String v) { setString(pointLabel, v, null); }

////////////////////////////////////////////////////////////////
// Property "pointId"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code pointId} property.
   * @see #getPointId
   * @see #setPointId
   */
  public static final Property pointId = newProperty(Flags.READONLY, -1, BFacets.make("radix", BInteger.make(16)));
  
  /**
   * Get the {@code pointId} property.
   * @see #pointId
   */
  public int getPointId() { return getInt(pointId); }
  
  /**
   * Set the {@code pointId} property.
   * @see #pointId
   */
  public void setPointId(int v) { setInt(pointId, v, null); }

////////////////////////////////////////////////////////////////
// Property "pointType"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code pointType} property.
   * @see #getPointType
   * @see #setPointType
   */
  public static final Property pointType = newProperty(Flags.READONLY, BEdgeIoTypeEnum.DEFAULT, null);
  
  /**
   * Get the {@code pointType} property.
   * @see #pointType
   */
  public BEdgeIoTypeEnum getPointType() { return (BEdgeIoTypeEnum)get(pointType); }
  
  /**
   * Set the {@code pointType} property.
   * @see #pointType
   */
  public void setPointType(BEdgeIoTypeEnum v) { set(pointType, v, null); }

////////////////////////////////////////////////////////////////
// Property "pointMode"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code pointMode} property.
   * @see #getPointMode
   * @see #setPointMode
   */
  public static final Property pointMode = newProperty(0, BDynamicEnum.DEFAULT, null);
  
  /**
   * Get the {@code pointMode} property.
   * @see #pointMode
   */
  public BDynamicEnum getPointMode() { return (BDynamicEnum)get(pointMode); }
  
  /**
   * Set the {@code pointMode} property.
   * @see #pointMode
   */
  public void setPointMode(BDynamicEnum v) { set(pointMode, v, null); }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BEdgeIoProxyExt.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  //////////////////////////////////////////////////////////////////////
  // Lifecycle methods
  //////////////////////////////////////////////////////////////////////
  @Override
  public void started() throws Exception
  {
    super.started();
    // An undefined id faults the point and returns before registration, so the device never routes
    // messages to it.
    if (!isDefined()) 
    {
      fault("pointId is not defined");
      return;
    }
    
    // When the device is faulted the point is left as is: the fault cause is not cleared and
    // nothing is registered.
    if (getEdgeIoDevice().getStatus().isFault()) return;
    
    setFaultCause("");
    // initProxy runs before the point is registered with its device.
    initProxy();
    getEdgeIoDevice().registerPoint(this);
    // If the station is already at steady state, updates are checked here at once; before that,
    // atSteadyState does it.
    if (Sys.atSteadyState()) checkUpdates();
  }
  
  // Repeats the guards of started so that only points that passed them get their updates checked.
  @Override
  public void atSteadyState() throws Exception
  {
    // Points skipped by started() are not initialized here either.
    if (!isDefined() || getEdgeIoDevice().getStatus().isFault()) return;
    checkUpdates();
  }
  
  // Empty hook, called from started before registration.
  protected void initProxy() throws Exception 
  {
    
  }
  
  @Override
  public void stopped() throws Exception
  {
    super.stopped();
    // Uses the same device-fault guard as started, so a point that was never registered is not
    // unregistered.
    if (getEdgeIoDevice().getStatus().isFault()) return;
    
    // Updates are stopped before the point is removed from the device.
    sendStop();
    getEdgeIoDevice().unregisterPoint(this);
    
  }
  @Override
  public void changed(Property prop, Context context)
  {
    super.changed(prop, context);
    // Property changes on a point that is not running are ignored, so no messages are sent then.
    if (!isRunning()) return;
    
    if (prop == pointMode)
    {
      // A mode change restarts updates only after they were initialised; stop is sent before the
      // new init.
      if (updateInitialized) // ensure updates are already sent
      {
        sendStop();
        sendInit();
      }
    }
    else if (prop == status && isDefined())
    {
      // Status changes of a point with a defined id, such as enabling or disabling, start or stop
      // device updates.
      checkUpdates();
    }
  }
  
  // Only the disabled bit blocks updates; fault, stale or down status still allows them.
  private boolean isOkayToUpdate()
  {
    return !getStatus().isDisabled();
  }
  
  
  // Enabled point: sendInit, then write(null) pushes the current value, then the flag is set.
  // Disabled point with the flag set: sendStop and clear the flag. Disabled with the flag clear:
  // nothing. If sendInit or write throws, the flag keeps its old value and only the message is
  // logged.
  private void checkUpdates()
  {
    try 
    {
      if (isOkayToUpdate())
      {        
        sendInit();
        write(null);
        updateInitialized = true;
      }
      else if (updateInitialized) 
      {
        sendStop();
        updateInitialized = false;
      }
    }
    catch (Exception e)
    {
      log.severe(e.getMessage());
    }
  }

  
  // True between a successful init and the next stop; read by changed and checkUpdates.
  boolean updateInitialized = false;
  
  // Sets the reason before the status, so the cause is in place when the fault status is set.
  private void fault(String reason)
  {
    setFaultCause(reason);
    setStatus(BStatus.fault);
  }
  
  // Clears the cause and sets the status to stale rather than ok.
  private void clearFault()
  {
    setFaultCause("");
    setStatus(BStatus.stale);
  }  
  
  //////////////////////////////////////////////////////////////////////
  // Link check overrides
  //////////////////////////////////////////////////////////////////////
  @Override protected LinkCheck doCheckParentLink(BComponent source, Slot sourceSlot, Slot targetSlot,
      Context context)
  {
    // Links to the fallback or set slot are refused only when a subclass returns that slot; here
    // both are null, so every link goes to the superclass check.
    if (getFallbackSlot() != null && targetSlot.equals(getFallbackSlot()))
      return LinkCheck.makeInvalid("Can not link fallback on EdgeIo proxies");
    
    if (getSetSlot() != null && targetSlot.equals(getSetSlot()))
      return LinkCheck.makeInvalid("Can not link set on EdgeIo proxies");
    return super.doCheckParentLink(source, sourceSlot, targetSlot, context);
  }

  //////////////////////////////////////////////////////////////////////
  // Navigation Methods
  //////////////////////////////////////////////////////////////////////
  
  protected Slot getFallbackSlot()
  {
    return null;
  }
  
  protected Slot getSetSlot()
  {
    return null;
  }
  
  // Walks up the parent chain with DrUtil to the enclosing network; messages are sent through it.
  public final BEdgeIoNetwork getEdgeIoNetwork()
  {
    return (BEdgeIoNetwork)DrUtil.getParent(this, BEdgeIoNetwork.TYPE);
  }

  // Walks up to the enclosing device, which holds the registration and whose fault status guards
  // the lifecycle.
  public final BEdgeIoDevice getEdgeIoDevice()
  {
    return (BEdgeIoDevice)DrUtil.getParent(this, BEdgeIoDevice.TYPE);
  }
  
  //////////////////////////////////////////////////////////////////////
  // Communication methods
  //////////////////////////////////////////////////////////////////////
  
  public void readSubscribed(Context c)  throws Exception
  {
    
  }
  
  public void readUnsubscribed(Context c)  throws Exception
  {
    
  }
  
  
  // Default write sends nothing and reports success; checkUpdates calls it with a null context.
  public boolean write(Context c)  throws Exception
  {
    return true;
  }

  //////////////////////////////////////////////////////////////////////
  // Property overrides
  //////////////////////////////////////////////////////////////////////
  
  public Type getDeviceExtType() { return BEdgeIoPointDeviceExt.TYPE; }

  // Never read-write: writable points are write-only and all others read-only.
  @Override
  public BReadWriteMode getMode()
  {
    return isWriteable() ? BReadWriteMode.writeonly : BReadWriteMode.readonly;
  }

  //////////////////////////////////////////////////////////////////////
  // EdgeIo Proxy Methods
  //////////////////////////////////////////////////////////////////////
  public boolean isWriteable()
  {
    // Writability comes from the parent control point, not from pointType.
    return getParentPoint().isWritablePoint();
  }
  
  public boolean isBoolean()
  {
    return getParentPoint().getOutStatusValue() instanceof BStatusBoolean;
  }
  
  public boolean isNumeric()
  {
    // A numeric output that is a pulse input is not numeric here; since isPulseInput returns
    // false, any numeric output qualifies.
    return getParentPoint().getOutStatusValue() instanceof BStatusNumeric
        && !isPulseInput();
  }
  
  public boolean isPulseInput()
  {
    return false;
  }
  
  public void receiveUpdate(EdgeIoMessage msg)
  {
    
  }
  
  protected void sendInit()
  {
    
  }
  
  protected void sendStop()
  {
    
  }
  
  public boolean isDefined()
  {
    // Example: the default id -1 gives false and 0x10 gives true.
    return getPointId() > 0;
  }
  
  protected void writeDigital(boolean v) throws Exception
  {
    // Each write builds a fresh message keyed by the current pointId; exceptions from sending
    // reach the caller.
    UpdateDigital update = new UpdateDigital(getPointId(), v);
    getEdgeIoNetwork().sendMessage(update);
  }
  
  protected void writeAnalog(float v) throws Exception
  {
    UpdateAnalog update = new UpdateAnalog(getPointId(), v);
    getEdgeIoNetwork().sendMessage(update);
  }
  
  protected void writeCount(long v) throws Exception
  {
    UpdateCount update = new UpdateCount(getPointId(), v);
    getEdgeIoNetwork().sendMessage(update);
  }

  // Default returns false for every JSON object.
  protected boolean updateDefault(JSONObject jsonObj)
  {
    return false;
  }
  
  // Static and shared by every proxy; checkUpdates logs at severe level through it.
  public static Logger log = Logger.getLogger("edgeIoProxyExt");
}
