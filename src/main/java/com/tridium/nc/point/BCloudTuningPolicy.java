package com.tridium.nc.point;

import com.tridium.nc.BNiagaraCloudNetwork;

import javax.baja.driver.point.BTuningPolicy;
import javax.baja.driver.util.BPollFrequency;
import javax.baja.nre.annotations.Facet;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

@NiagaraType
/*
 update group
 */
@NiagaraProperties({
  @NiagaraProperty(
    name = "updateGroup",
    type = "driver:PollFrequency",
    defaultValue = "BPollFrequency.normal",
    flags = Flags.READONLY
  ),
  @NiagaraProperty(
    name = "requireChangeForUpdate",
    type = "boolean",
    defaultValue = "true"
  ),
  @NiagaraProperty(
    name = "numericChangeTolerance",
    type = "double",
    defaultValue = "0"
  ),
  @NiagaraProperty(
    name = "subscribeSourcePoint",
    type = "boolean",
    defaultValue = "false"
  ),
  @NiagaraProperty(
    name = "cloudOverrideDuration",
    type = "BRelTime",
    defaultValue = "BRelTime.make(0)"
  ),
  @NiagaraProperty(
    name = "covModeDuration",
    type = "BRelTime",
    defaultValue = "BRelTime.makeMinutes(10)",
    facets = {
      @Facet(name = "BFacets.MIN", value = "BRelTime.makeMinutes(1)")
    }
  ),
  @NiagaraProperty(
    name = "priorityForCov",
    type = "BCovMessagePriority",
    defaultValue = "BCovMessagePriority.high"
  )
})
public class BCloudTuningPolicy
  extends BTuningPolicy
{
  // Properties
  
  ////////////////////////////////////////////////////////////////
  // updateGroup
  ////////////////////////////////////////////////////////////////
  
  public static final Property updateGroup = newProperty(Flags.READONLY, BPollFrequency.normal, null);
  
  /**
   * Get the updateGroup property.
   * update group
   */
  public BPollFrequency getUpdateGroup() { return (BPollFrequency)get(updateGroup); }
  
  /**
   * Set the updateGroup property.
   * update group
   */
  public void setUpdateGroup(BPollFrequency v) { set(updateGroup, v, null); }
  //endregion

  /**
   * determine whether to only update the point when the value has changed
   */
  ////////////////////////////////////////////////////////////////
  // requireChangeForUpdate
  ////////////////////////////////////////////////////////////////
  
  public static final Property requireChangeForUpdate = newProperty(0, true, null);
  
  /**
   * Get the requireChangeForUpdate property.
   * determine whether to only update the point when the
   * value has changed
   */
  public boolean getRequireChangeForUpdate() { return getBoolean(requireChangeForUpdate); }
  
  /**
   * Set the requireChangeForUpdate property.
   * determine whether to only update the point when the
   * value has changed
   */
  public void setRequireChangeForUpdate(boolean v) { setBoolean(requireChangeForUpdate, v, null); }
  //endregion

  /**
   * ensure small floating point changes are ignored
   */
  ////////////////////////////////////////////////////////////////
  // numericChangeTolerance
  ////////////////////////////////////////////////////////////////
  
  public static final Property numericChangeTolerance = newProperty(0, 0.0, null);
  
  /**
   * Get the numericChangeTolerance property.
   * ensure small floating point changes are ignored
   */
  public double getNumericChangeTolerance() { return getDouble(numericChangeTolerance); }
  
  /**
   * Set the numericChangeTolerance property.
   * ensure small floating point changes are ignored
   */
  public void setNumericChangeTolerance(double v) { setDouble(numericChangeTolerance, v, null); }
  //endregion

  /**
   * when true, the point will be subscribed and changes in the source point will be written to the cloud
   */
  ////////////////////////////////////////////////////////////////
  // subscribeSourcePoint
  ////////////////////////////////////////////////////////////////
  
  public static final Property subscribeSourcePoint = newProperty(0, false, null);
  
  /**
   * Get the subscribeSourcePoint property.
   * when true, the point will be subscribed and changes in
   * the source point will be written to the cloud
   */
  public boolean getSubscribeSourcePoint() { return getBoolean(subscribeSourcePoint); }
  
  /**
   * Set the subscribeSourcePoint property.
   * when true, the point will be subscribed and changes in
   * the source point will be written to the cloud
   */
  public void setSubscribeSourcePoint(boolean v) { setBoolean(subscribeSourcePoint, v, null); }
  //endregion

  /**
   * Once a cloud override command is sent to the station, how long the override value is retained; 0 means it is retained until cleared
   */
  ////////////////////////////////////////////////////////////////
  // cloudOverrideDuration
  ////////////////////////////////////////////////////////////////
  
  public static final Property cloudOverrideDuration = newProperty(0, BRelTime.make(0), null);
  
  /**
   * Get the cloudOverrideDuration property.
   * Once a cloud override command is sent to the station,
   * how long the override value is retained; 0 means it is
   * retained until cleared
   */
  public BRelTime getCloudOverrideDuration() { return (BRelTime)get(cloudOverrideDuration); }
  
  /**
   * Set the cloudOverrideDuration property.
   * Once a cloud override command is sent to the station,
   * how long the override value is retained; 0 means it is
   * retained until cleared
   */
  public void setCloudOverrideDuration(BRelTime v) { set(cloudOverrideDuration, v, null); }
  //endregion

  /**
   * When cov is enabled, how long it remains in that mode before returning to normal update modes
   */
  ////////////////////////////////////////////////////////////////
  // covModeDuration
  ////////////////////////////////////////////////////////////////
  
  public static final Property covModeDuration = newProperty(0, BRelTime.makeMinutes(10), BFacets.make(BFacets.MIN, BRelTime.makeMinutes(1)));
  
  /**
   * Get the covModeDuration property.
   * When cov is enabled, how long it remains in that mode
   * before returning to normal update modes
   */
  public BRelTime getCovModeDuration() { return (BRelTime)get(covModeDuration); }
  
  /**
   * Set the covModeDuration property.
   * When cov is enabled, how long it remains in that mode
   * before returning to normal update modes
   */
  public void setCovModeDuration(BRelTime v) { set(covModeDuration, v, null); }
  //endregion

  /**
   * When performing COV, use this priority when sending the cloud message
   */
  ////////////////////////////////////////////////////////////////
  // priorityForCov
  ////////////////////////////////////////////////////////////////
  
  public static final Property priorityForCov = newProperty(0, BCovMessagePriority.high, null);
  
  /**
   * Get the priorityForCov property.
   * When performing COV, use this priority when sending
   * the cloud message
   */
  public BCovMessagePriority getPriorityForCov() { return (BCovMessagePriority)get(priorityForCov); }
  
  /**
   * Set the priorityForCov property.
   * When performing COV, use this priority when sending
   * the cloud message
   */
  public void setPriorityForCov(BCovMessagePriority v) { set(priorityForCov, v, null); }
  //endregion

  // Type
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BCloudTuningPolicy.class);
  
  @Override
  public boolean isParentLegal(BComponent parent)
  {
    // Tuning policies of this type can only be placed under a cloud tuning policy map.
    return parent instanceof BCloudTuningPolicyMap;
  }
  
  @Override
  public void changed(Property p, Context cx)
  {
    super.changed(p, cx);
    if(!isRunning())
    {
      return;
    }
    
    // Only subscribeSourcePoint goes up to the network, since only that setting changes whether
    // source points are subscribed. Changes to the other settings are read from the policy on each
    // use.
    if(p.equals(subscribeSourcePoint))
    {
      ((BNiagaraCloudNetwork)((BCloudTuningPolicyMap) getParent()).getNetwork()).tuningChanged(this, cx);
    }
  }
}
