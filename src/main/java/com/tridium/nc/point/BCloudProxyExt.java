package com.tridium.nc.point;

import com.tridium.cloud.client.BICloudConnector;
import com.tridium.driver.util.DrUtil;
import com.tridium.nc.BCloudDevice;
import com.tridium.nc.BNiagaraCloudNetwork;
import com.tridium.nc.CloudUtilities;
import com.tridium.nc.devices.CloudEncodeMsg;
import com.tridium.nc.devices.CloudPointData;
import com.tridium.nc.devices.sentience.history.HistorySample;
import com.tridium.nc.history.HistoryUtil;
import com.tridium.ndriver.point.BNProxyExt;
import com.tridium.ndriver.util.SfUtil;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.logging.Logger;

import javax.baja.control.BControlPoint;
import javax.baja.driver.point.BReadWriteMode;
import javax.baja.driver.util.BIPollable;
import javax.baja.driver.util.BPollFrequency;
import javax.baja.naming.BOrd;
import javax.baja.naming.UnresolvedException;
import javax.baja.nre.annotations.Facet;
import javax.baja.nre.annotations.NiagaraAction;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.spy.SpyWriter;
import javax.baja.status.BStatus;
import javax.baja.status.BStatusNumeric;
import javax.baja.status.BStatusString;
import javax.baja.status.BStatusValue;
import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponentEvent;
import javax.baja.sys.BDynamicEnum;
import javax.baja.sys.BFacets;
import javax.baja.sys.BINumeric;
import javax.baja.sys.BLink;
import javax.baja.sys.BObject;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Clock;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Knob;
import javax.baja.sys.Property;
import javax.baja.sys.Slot;
import javax.baja.sys.Subscriber;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.units.BUnitConversion;
import javax.baja.user.BUserService;
import javax.baja.util.Lexicon;

/**
 * Proxy extension that sends a station point's values to the cloud
 * and writes values from the cloud back to the station point.
 */
@NiagaraType
@NiagaraProperties({
  @NiagaraProperty(
          name = "faultCause",
          type = "String",
          defaultValue = "",
          override = true,
          flags = Flags.TRANSIENT | Flags.READONLY,
          facets = @Facet("SfUtil.incl(SfUtil.MGR_UNSEEN)")
  ),
  @NiagaraProperty(
          name = "ordPath",
          type = "BOrd",
          defaultValue = "BOrd.DEFAULT",
          facets = @Facet("SfUtil.incl(SfUtil.MGR_EDIT)")
  ),
  @NiagaraProperty(
          name = "pointId",
          type = "String",
          defaultValue = "",
          flags = Flags.TRANSIENT | Flags.READONLY,
          facets = @Facet("SfUtil.incl(SfUtil.MGR_EDIT_READONLY)")
  ),
  @NiagaraProperty(
          name = "cloudWriteValue",
          type = "BStatusValue",
          defaultValue = "new BStatusString(\"-\", BStatus.nullStatus)",
          flags = Flags.READONLY,
          facets = @Facet("SfUtil.incl()")
  ),
  @NiagaraProperty(
          name = "tuningPolicyName",
          type = "String",
          defaultValue = "defaultPolicy",
          override = true,
          facets = {
            @Facet("SfUtil.incl(SfUtil.MGR_EDIT)"),
            @Facet("TUNING_POLICY_NAME_FACETS")
          }
  ),
  @NiagaraProperty(
          name = "stationPointInput",
          type = "BPointInputs",
          defaultValue = "BPointInputs.DEFAULT",
          facets = @Facet("SfUtil.incl(SfUtil.MGR_EDIT)")
  ),
  @NiagaraProperty(
          name = "isCovActive",
          type = "boolean",
          defaultValue = "false",
          flags = Flags.TRANSIENT | Flags.READONLY,
          facets = { @Facet("SfUtil.incl()"),
                  @Facet(name = "BFacets.TRUE_TEXT",
                          value = "lexicon.getText(\"point.covActive\")"),
                  @Facet(name = "BFacets.FALSE_TEXT",
                          value = "lexicon.getText(\"point.covInactive\")") }
  ),
  @NiagaraProperty(
          name = "lastSentToCloud",
          type = "BAbsTime",
          defaultValue = "BAbsTime.NULL",
          flags = 65537,
          facets = {@Facet("SfUtil.incl()")}
  )
})
@NiagaraAction(name = "clearCloudCommand")
public class BCloudProxyExt
  extends BNProxyExt
  implements BIPollable
{
  // Properties
  
  ////////////////////////////////////////////////////////////////
  // faultCause
  ////////////////////////////////////////////////////////////////
  
  public static final Property faultCause = newProperty(Flags.TRANSIENT | Flags.READONLY, "", SfUtil.incl(SfUtil.MGR_UNSEEN));
  
  //region Fields
  private static final Lexicon lexicon = Lexicon.make("nCloudDriver");
  //endregion

  /**
   * The path to the station point exported to the cloud
   */
  ////////////////////////////////////////////////////////////////
  // ordPath
  ////////////////////////////////////////////////////////////////
  
  public static final Property ordPath = newProperty(0, BOrd.DEFAULT, SfUtil.incl(SfUtil.MGR_EDIT));
  
  /**
   * Get the ordPath property.
   * The path to the station point exported to the cloud
   */
  public BOrd getOrdPath() { return (BOrd)get(ordPath); }
  
  /**
   * Set the ordPath property.
   * The path to the station point exported to the cloud
   */
  public void setOrdPath(BOrd v) { set(ordPath, v, null); }
  //endregion

  /**
   * Unique identifier used to map to a point in the cloud historization service
   */
  ////////////////////////////////////////////////////////////////
  // pointId
  ////////////////////////////////////////////////////////////////
  
  public static final Property pointId = newProperty(Flags.TRANSIENT | Flags.READONLY, "", SfUtil.incl(SfUtil.MGR_EDIT_READONLY));
  
  /**
   * Get the pointId property.
   * Unique identifier used to map to a point in the
   * cloud historization service
   *
   */
  public String getPointId() { return getString(pointId); }
  
  /**
   * Set the pointId property.
   * Unique identifier used to map to a point in the
   * cloud historization service
   *
   */
  public void setPointId(String v) { setString(pointId, v, null); }
  //endregion

  /**
   * Value from the cloud that will be used to write to a standard point
   */
  ////////////////////////////////////////////////////////////////
  // cloudWriteValue
  ////////////////////////////////////////////////////////////////
  
  public static final Property cloudWriteValue = newProperty(Flags.READONLY, new BStatusString("-", BStatus.nullStatus), SfUtil.incl());
  
  /**
   * Get the cloudWriteValue property.
   * Value from the cloud that will be used to write to a
   * standard point
   */
  public BStatusValue getCloudWriteValue() { return (BStatusValue)get(cloudWriteValue); }
  
  /**
   * Set the cloudWriteValue property.
   * Value from the cloud that will be used to write to a
   * standard point
   */
  public void setCloudWriteValue(BStatusValue v) { set(cloudWriteValue, v, null); }
  //endregion

  /**
   * Name of the cloud tuning policy used by this point.
   */
  ////////////////////////////////////////////////////////////////
  // tuningPolicyName
  ////////////////////////////////////////////////////////////////
  
  public static final Property tuningPolicyName = newProperty(0, "defaultPolicy", BFacets.make(SfUtil.incl(SfUtil.MGR_EDIT), TUNING_POLICY_NAME_FACETS));
  //endregion

  /**
   * Input of the station point that receives the value from the cloud.
   */
  ////////////////////////////////////////////////////////////////
  // stationPointInput
  ////////////////////////////////////////////////////////////////
  
  public static final Property stationPointInput = newProperty(0, BPointInputs.DEFAULT, SfUtil.incl(SfUtil.MGR_EDIT));
  
  /**
   * Get the stationPointInput property.
   * Input of the station point that receives the value from the cloud.
   */
  public BPointInputs getStationPointInput() { return (BPointInputs)get(stationPointInput); }
  
  /**
   * Set the stationPointInput property.
   * Input of the station point that receives the value from the cloud.
   */
  public void setStationPointInput(BPointInputs v) { set(stationPointInput, v, null); }
  //endregion

  /**
   * True when the point has an active CoV
   */
  ////////////////////////////////////////////////////////////////
  // isCovActive
  ////////////////////////////////////////////////////////////////
  
  public static final Property isCovActive = newProperty(Flags.TRANSIENT | Flags.READONLY, false, BFacets.make(
    BFacets.make(SfUtil.incl(), BFacets.make(BFacets.TRUE_TEXT, lexicon.getText("point.covActive"))),
    BFacets.make(BFacets.FALSE_TEXT, lexicon.getText("point.covInactive"))));
  
  /**
   * Get the isCovActive property.
   * True when the point has an active CoV
   */
  public boolean getIsCovActive() { return getBoolean(isCovActive); }
  
  /**
   * Set the isCovActive property.
   * True when the point has an active CoV
   */
  public void setIsCovActive(boolean v) { setBoolean(isCovActive, v, null); }
  //endregion

  /**
   * The last time that timestamped values were sent to the cloud
   */
  ////////////////////////////////////////////////////////////////
  // lastSentToCloud
  ////////////////////////////////////////////////////////////////
  
  public static final Property lastSentToCloud = newProperty(65537, BAbsTime.NULL, SfUtil.incl());
  
  /**
   * Get the lastSentToCloud property.
   * The last time that timestamped values were sent to the
   * cloud
   */
  public BAbsTime getLastSentToCloud() { return (BAbsTime)get(lastSentToCloud); }
  
  /**
   * Set the lastSentToCloud property.
   * The last time that timestamped values were sent to the
   * cloud
   */
  public void setLastSentToCloud(BAbsTime v) { set(lastSentToCloud, v, null); }
  //endregion

  // Actions
  
  ////////////////////////////////////////////////////////////////
  // clearCloudCommand
  ////////////////////////////////////////////////////////////////
  
  public static final Action clearCloudCommand = newAction(0, null);
  
  /** Invoke the clearCloudCommand action. */
  public void clearCloudCommand() { invoke(clearCloudCommand, null, null); }
  //endregion

  // Type
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BCloudProxyExt.class);

  // Static Member Variables
  
  //region Member Variables
  private BControlPoint point;
  private volatile boolean batchUpdateNeeded;
  private Clock.Ticket resetTicket;
  // One subscriber per instance; subscribing keeps the source point active, and
  // its event handler does nothing.
  private final CloudPointSubscriber cloudPointSubscriber = new CloudPointSubscriber();
  //endregion
  
  //region Lifecycle
  
  @Override
  public void started() throws Exception
  {
    // Resolve the exported point first, since the point id, the station link and the subscription
    // all depend on it; getPoint also registers it with the device extension.
    super.started();
    getPoint();
    setPointId(CloudUtilities.makePointId(this));
    configureStationLink();
    // Forces the first batch after start to include this point, because hasValueChanged returns
    // true once and clears the flag.
    batchUpdateNeeded = true;
    //Only subscribe if the point is enabled, not in fault and the tuning policy is configured
    if(!isDisabled() && !isFault() && getCloudTuningPolicy().getSubscribeSourcePoint())
    {
      // Subscribes only when enabled, not in fault and the policy asks for it; stopped and
      // updatePointSubscription must keep to the same rule so subscribe and unsubscribe stay
      // paired.
      cloudPointSubscriber.subscribe(point);
    }
  }
  
  @Override
  public void stopped() throws Exception
  {
    // Unregisters, cancels any pending clear of a cloud command and marks CoV inactive on every
    // stop, so a stopped extension keeps no association with the device extension.
    super.stopped();
    //always unregister the point when stopped
    pointDeviceExt().unregisterPoint(point, this);
    if(resetTicket != null) { resetTicket.cancel(); }
    //Ensure that extensions that are no longer running remove their associations
    pointDeviceExt().doSetCovInactive(BSetCovParameter.make(getPointId()), ((BUserService)Sys.getService(BUserService.TYPE)).getAdmin());
    // The disabled state is not checked here, so an unsubscribe may be sent for a point that was
    // never subscribed.
    if(!isFault() && getCloudTuningPolicy().getSubscribeSourcePoint())
    {
      cloudPointSubscriber.unsubscribe(point);
    }
  }
  //endregion
  
  //region Property Change
  
  @Override
  public void changed(Property p, Context cx)
  {
    super.changed(p, cx);
    if(this.isRunning())
    {
      // A status change such as entering fault can change whether the point should stay
      // subscribed, so it shares the subscription refresh with the enabled and tuning policy cases
      // below.
      if(p.equals(status))
      {
        //Update the point subscription whenever status changes
        updatePointSubscription();
      }
      
      if(p.equals(enabled))
      {
        updatePointSubscription();
      }
      else if(p.equals(stationPointInput))
      {
        configureStationLink();
      }
      else if(p.equals(tuningPolicyName))
      {
        updatePointSubscription();
      }
      else if(p.equals(ordPath))
      {
        // The old link and registration must be removed while this.point still holds the previous
        // point; getPoint replaces the field, and after that the old link could not be found.
        removeStationPointLink(this.point);
        pointDeviceExt().unregisterPoint(this.point, this);
        if(this.point != null) { cloudPointSubscriber.unsubscribe(this.point); }
        getPoint();
        setPointId(CloudUtilities.makePointId(this));
        addStationPointLink(getStationPointInput());
        updatePointSubscription();
      }
      else if(p.equals(isCovActive))
      {
        //Request a write when cov becomes active
        if(getIsCovActive())
        {
          // Only the change to active requests a write; write() then sends the value at once
          // instead of marking it for the next batch.
          getTuning().writeDesired();
        }
      }
      else if("covToCloudValue".equals(p.getName()) && hasValueChanged((BStatusValue)get(p).as(BStatusValue.class)))
      {
        // Each change to covToCloudValue that passes the change test requests a write.
        // hasValueChanged also clears the batch flag, so that change is not sent again in the next
        // batch.
        getTuning().writeDesired();
      }
    }
  }
  //endregion
  
  //region Actions
  
  public void doClearCloudCommand(Context cx)
  {
    // A copy keeps the value type that the station link expects and marks only its status null, so
    // the linked input stops driving the point without a type change.
    BStatusValue resetVal = (BStatusValue)getCloudWriteValue().newCopy().as(BStatusValue.class);
    resetVal.setStatusNull(true);
    set(cloudWriteValue, resetVal, cx);
    
    // Clearing by hand also drops any scheduled clear, so it cannot fire later against a newer
    // cloud command.
    if(resetTicket != null) { resetTicket.cancel(); }
  }
  //endregion

  //region Accessors

  public final BNiagaraCloudNetwork getNiagaraCloudNetwork()
  {
    return (BNiagaraCloudNetwork)getNetwork();
  }

  public final BCloudDevice getCloudDevice()
  {
    return (BCloudDevice) DrUtil.getParent(this, BCloudDevice.TYPE);
  }

  public final BCloudPointDeviceExt getCloudPointDeviceExt() {
    return (BCloudPointDeviceExt)getDeviceExt();
  }

  public final BCloudTuningPolicy getCloudTuningPolicy() {
    return (BCloudTuningPolicy)getTuningPolicy();
  }
  //endregion
  
  //region Value and Type
  @Override
  public void checkStatusValueTypes()
    {
      super.checkStatusValueTypes();
      BControlPoint parent = getParentPoint();
      if (parent == null)return;
      BStatusValue out = parent.getOutStatusValue();
      // Keeps cloudWriteValue the same status type as the parent point's output, so the link to
      // the station point joins matching types; the new value starts with null status.
      if (out.getType() != getCloudWriteValue().getType())
      {
        BStatusValue sv = (BStatusValue)out.getType().getInstance();
        sv.setStatusNull(true);
        set(cloudWriteValue, sv);
      }
    }

  @Override
  public BFacets getSlotFacets(Slot slot)
  {
    if(slot.equals(cloudWriteValue))
    {
      // Unit conversion is forced to none for the cloud value, so it reaches the station point in
      // the units the cloud sent.
      return BFacets.make(getDeviceFacets(), "unitConversion", BDynamicEnum.make(BUnitConversion.none));
    }
    else
    {
      return super.getSlotFacets(slot);
    }
  }
  //endregion
  
  //region Reads and Writes
  
  @Override
  public void readSubscribed(Context cx) throws Exception { }
  
  @Override
  public void readUnsubscribed(Context cx) throws Exception { }
  
  @Override
  public boolean write(Context cx) throws Exception
  {
    // Returns false on both paths, so the write is never reported done here; the outcome comes
    // from writeOk or writeFail, in sendCov or in the send callback.
    if(getIsCovActive())
    {
      sendCov(cx);
      return false;
    }
    else
    {
      // Without active CoV the value waits for the next batch, picked up through addBatchUpdate.
      batchUpdateNeeded = true;
      return false;
    }
  }
  
  @Override
  public Type getDeviceExtType() { return BCloudPointDeviceExt.TYPE; }
  
  @Override
  public BReadWriteMode getMode() { return BReadWriteMode.writeonly; }
  //endregion
  
  //region COV
  
  void addBatchUpdate(List<CloudPointData> toCloud)
  {
    //If our point isn't set, we can't batch data for it
    if(getPoint() != null)
    {
      BStatusValue value = point.getOutStatusValue();
      // When requireChangeForUpdate is false, every batch sends the value even if it is unchanged.
      if(!isDisabled() && (!requireChangeForUpdate() || hasValueChanged(value)))
      {
        addPointData(toCloud, value);
      }
    }
  }
  
  private void addPointData(List<CloudPointData> toCloud, BStatusValue value)
  {
    toCloud.add(new HistorySample(
      getPointId(),
      CloudUtilities.toStatusString(value.getStatus()),
      OffsetDateTime.now().toString(),
      HistoryUtil.getStringValue(value.getValueValue()),
      this
    ));
    
    // The sent value is stored as the write value, and hasValueChanged compares the next value
    // against it, so this copy is the change baseline.
    setWriteValue((BStatusValue)value.newCopy().as(BStatusValue.class));
  }
  
  public void writeFromCloud(BStatusValue cloudValue, Context cx)
  {
    BRelTime resetTime = getCloudTuningPolicy().getCloudOverrideDuration();
    
    if(resetTicket != null)
    {
      //Cancel any pending clear of an earlier cloud command
      resetTicket.cancel();
    }
    
    set(cloudWriteValue, cloudValue, cx);
    // A zero or negative duration schedules nothing, so the cloud value stays until
    // clearCloudCommand runs, as the policy describes for 0.
    if(resetTime.getSeconds() > 0)
    {
      // Any earlier ticket was cancelled above, so at most one clear is pending. For example, 300
      // seconds clears the command five minutes after the latest cloud write.
      resetTicket = Clock.schedule(this, resetTime, clearCloudCommand, null);
    }
    
    writeOk(cloudValue);
  }
  
  private void sendCov(Context cx)
  {
    BICloudConnector connector = getCloudDevice().resolveConnector();
    
    // The connector is resolved before the connection check, but it is used only after both checks
    // pass.
    if(!CloudUtilities.canSendMessage(getCloudDevice()))
    {
      String failure = lexicon.getText("point.notConnected");
      log.warning(failure);
      writeFail(failure);
      return;
    }
    
    if(isDisabled() || point == null)
    {
      String failure = String.format(lexicon.getText("point.notConfigured"), getPointId(), getOrdPath());
      log.warning(failure);
      writeFail(failure);
      return;
    }
    
    BStatusValue value = point.getOutStatusValue();
      
    ArrayList<CloudPointData> list = new ArrayList<>();
    addPointData(list, value);
    
    // Short-circuit OR: the second send runs only when the first failed at once. The two calls
    // share the same list, so the retry sends the same sample.
    if(sendHistoryMessages(connector, list, value) || sendHistoryMessages(connector, list, value)) //Retry once on failure
    {
      writeOk(value);
    }
    else
    {
      String failure = String.format(lexicon.getText("point.couldNotSendCov"), getPointId(), getOrdPath());
      log.warning(failure);
      writeFail(failure);
    }
  }
  //endregion
  
  //region Polling
  
  @Override
  public BPollFrequency getPollFrequency()
  {
    return ((BCloudTuningPolicy)getTuningPolicy()).getUpdateGroup();
  }
  //endregion
  
  //region Helpers
  
  /**
   * Get the cloud point device extension parent
   *
   * @return The device extension for the cloud driver
   */
  private BCloudPointDeviceExt pointDeviceExt()
  {
    return (BCloudPointDeviceExt) CloudUtilities.getParent(this, BCloudPointDeviceExt.TYPE);
  }

  /**
   * Get the resolved point from the ord path
   *
   * @return the resolved point
   */
  BControlPoint getPoint()
  {
    try
    {
      if(!getOrdPath().isNull())
      {
        BObject obj = getOrdPath().get(this);
        if(obj instanceof BControlPoint)
        {
          // The first time a point resolves, the write state is reset and a write is requested;
          // later calls only refresh the field.
          if(point == null)
          {
            writeReset();
            point = (BControlPoint)obj;
            getTuning().writeDesired();
          }
          else
          {
            // Keep tracking the resolved point.
            point = (BControlPoint)obj;
          }
        }
        else
        {
          writeFail("invalid ord path to exported point");
          point = null;
        }
      }
      else
      {
        writeFail("null ord path to exported point");
        point = null;
      }
    }
    catch(UnresolvedException e)
    {
      writeFail("cannot resolve export ord path");
      point = null;
    }
    // Registers on every call, including when point is null after a failed resolve, so callers
    // such as addBatchUpdate and updatePointSubscription register again each time.
    pointDeviceExt().registerPoint(point, this);
    return point;
  }

  public BStatusValue getPointValue()
  {
    writeOk(point.getOutStatusValue());
    return point.getOutStatusValue();
  }

  private boolean requireChangeForUpdate()
  {
    return ((BCloudTuningPolicy)getTuningPolicy()).getRequireChangeForUpdate();
  }
  
  private double changeTolerance()
  {
    return ((BCloudTuningPolicy)getTuningPolicy()).getNumericChangeTolerance();
  }

  public void tuningChanged(BCloudTuningPolicy policy, Context cx)
  {
    if(policy == null || policy == getTuningPolicy())
    {
      updatePointSubscription();
    }
  }

  private boolean hasValueChanged(BStatusValue value)
  {
    // A pending batch request counts as a change once, then clears the flag.
    if(batchUpdateNeeded)
    {
      batchUpdateNeeded = false;
      return true;
    }
    
    BStatusValue lastValue = getWriteValue();
    
    // A status change always counts, even when the values are within tolerance.
    if(!value.getStatus().equals(lastValue.getStatus()))
    {
      return true;
    }
    else
    {
      Type valType = value.getType();
      if(valType == lastValue.getType())
      {
        if(valType.is(BStatusNumeric.TYPE))
        {
          // Numeric values count as changed only when the difference is strictly greater than the
          // tolerance; with tolerance 0.5, going from 20.0 to 20.5 is not a change but 20.0 to
          // 20.6 is.
          return Math.abs(((BINumeric)value).getNumeric() - ((BINumeric)lastValue).getNumeric()) > changeTolerance();
        }
        
        return !value.equivalent(lastValue);
      }
      
      // A change of value type, for example numeric to string, always counts as a change.
      return true;
    }
  }

  private void updatePointSubscription()
  {
    //Subscription to the point should exist only if the point is not disabled or in fault
    if(getPoint() != null)
    {
      if(!isDisabled() && !isFault())
      {
        if(getCloudTuningPolicy().getSubscribeSourcePoint())
        {
          cloudPointSubscriber.subscribe(point);
        }
        else
        {
          cloudPointSubscriber.unsubscribe(point);
        }
      }
      else
      {
        cloudPointSubscriber.unsubscribe(point);
      }
    }
  }

  private void configureStationLink()
  {
    removeStationPointLink(point);
    addStationPointLink(getStationPointInput());
  }

  private void removeStationPointLink(BControlPoint stationPoint)
  {
    Knob[] knobs = this.getKnobs(cloudWriteValue);
    if (knobs != null)
    {
      for (Knob knob : knobs)
      {
        // Only links that target the given station point are removed; links from cloudWriteValue
        // to other components stay.
        if (knob.getTargetComponent() == stationPoint)
        {
          knob.getTargetComponent().remove(knob.getLink());
        }
      }
    }
  }

  private void addStationPointLink(BPointInputs stationPointInput)
  {
    if(point != null && !getOrdPath().isNull())
    {
      resolveFacets(point);
      if (point.isWritablePoint() && stationPointInput != null)
      {
        //Create the link for the station point
        BLink targetLink = new BLink(getHandleOrd(), "cloudWriteValue", stationPointInput.getTag(), true);
        // The trailing question mark lets the point choose a unique slot name when "fromCloud"
        // already exists.
        point.add("fromCloud?", targetLink, 1026, Context.decoding);
      }
    }
  }

  private void resolveFacets(BControlPoint pt)
  {
    //use same facets as on normal control point
    getParentPoint().setFacets(pt.getFacets());
  }

  private boolean sendHistoryMessages(BICloudConnector connector, ArrayList<CloudPointData> list, BStatusValue value)
  {
    CloudEncodeMsg ptHistoryMsg = getCloudDevice().getFactory().createHistoryUpdateMsg(getCloudTuningPolicy().getPriorityForCov().toMessageType());
    Map<String, Object> properties = new HashMap<>();
    properties.put("PointValues", list);
    
    CompletableFuture<String> future = connector.sendMessage(
      ptHistoryMsg.encode(properties),
      ptHistoryMsg.getProperties(properties)
    )
      .whenComplete((resp, err) -> {
        if(err != null)
        {
          log.warning(() -> String.format("Individual point update failed for %s:%s", getPointId(), err.getMessage()));
          writeFail(err.getMessage());
        }
        else
        {
          log.fine(() -> String.format("Sent individual point update for %s", getPointId()));
          writeOk(value);
          setLastSentToCloud(BAbsTime.now());
        }
      });
    // Only a failure already known when sendMessage returns counts as failed here; a later failure
    // reaches only the callback, and the method still returns true.
    if(future.isCompletedExceptionally())
    {
      try
      {
        // ensure previous throwable fully processed before the send retry
        future.get();
      }
      catch(ExecutionException e)
      {
        // When the queue is full, waiting one second gives the retry in sendCov a chance to go
        // through; other failures are retried at once.
        if("Queue full, try again later.".equals(e.getCause().getMessage()))
        {
          // Pause briefly before the retry when the send queue is full
          try
          {
            Thread.sleep(1_000L);
          }
          catch(InterruptedException ee)
          {
            // Restores the interrupt flag that the sleep cleared, so callers still see it.
            Thread.currentThread().interrupt();
          }
        }
      }
      catch(InterruptedException e)
      {
        Thread.currentThread().interrupt();
      }
      return false;
    }
    
    return true;
  }
  //endregion
  
  //region Spy
  
  @Override
  public void spy(SpyWriter out) throws Exception
  {
    out.startProps("Cloud Proxy Ext");
    out.prop("point", spyStr(point));
    out.prop("resetTicket", resetTicket);
    out.prop("batchUpdateNeeded", batchUpdateNeeded);
    out.endProps();
    super.spy(out);
  }
  
  private static String spyStr(BControlPoint pt)
  {
    if(pt == null) { return "null"; }
    return pt.getName() + " : " + pt.getSlotPathOrd();
  }
  //endregion
  //endregion
  
  //region Listeners
  
  static class CloudPointSubscriber extends Subscriber
  {
    public void event(BComponentEvent e)
    {
    }
  }
  //endregion
  
  //region Static Variables
  
  protected static Logger log = Logger.getLogger("ncloud.point");
  public static final String COV_TO_CLOUD_PROP = "covToCloudValue";
  public static final String COV_LINK_PROP = "covLink";
  //endregion
}
