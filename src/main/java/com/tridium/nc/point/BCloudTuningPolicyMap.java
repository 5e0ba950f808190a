package com.tridium.nc.point;

import javax.baja.driver.point.BTuningPolicyMap;
import javax.baja.driver.util.BPollFrequency;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BComponent;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BCloudTuningPolicyMap defines how points should be handled at runtime using different policies.
 * <p>
 * Besides the default policy, this type provides a <code>priority</code> policy
 * updated in the <code>fast</code> group and a <code>background</code> policy
 * updated in the <code>slow</code> group. All three policies use a minimum
 * write time of two seconds.
 */
@NiagaraType
/*
 The facets for a point are used to select the tuning policy used for that point.
 */
@NiagaraProperties({
  // Override the default value of 'defaultPolicy' with a cloud tuning policy
  @NiagaraProperty(name = "defaultPolicy", type = "driver:TuningPolicy", defaultValue = "DEFAULT_POLICY", override = true),
  @NiagaraProperty(name = "priority", type = "BCloudTuningPolicy", defaultValue = "PRIORITY_POLICY"),
  @NiagaraProperty(name = "background", type = "BCloudTuningPolicy", defaultValue = "BACKGROUND_POLICY"),
})
public class BCloudTuningPolicyMap extends BTuningPolicyMap
{
  //region Defaults

  /**
   * Defaults for: {@link #defaultPolicy()}, {@link #getDefaultPolicy}
   */
  private static final BCloudTuningPolicy DEFAULT_POLICY = new BCloudTuningPolicy();

  /**
   * Defaults for: {@link #getPriority}
   */
  private static final BCloudTuningPolicy PRIORITY_POLICY = new BCloudTuningPolicy();

  /**
   * Defaults for: {@link #getBackground}
   */
  private static final BCloudTuningPolicy BACKGROUND_POLICY = new BCloudTuningPolicy();

  //endregion Defaults

  static
  {
    // The defaults are configured in a static block because the property slots below are created
    // from these same instances, so they must be fully set before use.
    DEFAULT_POLICY.setMinWriteTime(BRelTime.makeSeconds(2));

    // Priority and background keep the same two-second minimum write time as the default and
    // differ only in their update group.
    PRIORITY_POLICY.setMinWriteTime(BRelTime.makeSeconds(2));
    // Points using this policy are refreshed in the fast poll group.
    PRIORITY_POLICY.setUpdateGroup(BPollFrequency.fast);

    BACKGROUND_POLICY.setMinWriteTime(BRelTime.makeSeconds(2));
    // Points using this policy are refreshed in the slow poll group, trading latency for lower
    // load.
    BACKGROUND_POLICY.setUpdateGroup(BPollFrequency.slow);
  }

  ////////////////////////////////////////////////////////////////
  // Property "defaultPolicy"
  ////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code defaultPolicy} property.
   * @see #defaultPolicy()
   */
  public static final Property defaultPolicy = newProperty(0, DEFAULT_POLICY, null);

  // Narrows the inherited default policy to the cloud type; the cast holds because the override
  // installs a BCloudTuningPolicy and isChildLegal admits no other policy type.
  public BCloudTuningPolicy defaultPolicy()
  {
    return (BCloudTuningPolicy) getDefaultPolicy();
  }

  ////////////////////////////////////////////////////////////////
  // Property "priority"
  ////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code priority} property.
   * @see #getPriority
   * @see #setPriority
   */
  public static final Property priority = newProperty(0, PRIORITY_POLICY, null);

  /**
   * Get the {@code priority} property.
   * The update group for this policy is set to fast so that these points have low latency.
   * @see #priority
   */
  public BCloudTuningPolicy getPriority() { return (BCloudTuningPolicy) get(priority); }

  /**
   * Set the {@code priority} property.
   * @see #priority
   */
  public void setPriority(BCloudTuningPolicy v) { set(priority,v,null); }

  ////////////////////////////////////////////////////////////////
  // Property "background"
  ////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code background} property.
   * @see #getBackground
   * @see #setBackground
   */
  public static final Property background = newProperty(0, BACKGROUND_POLICY, null);

  /**
   * Get the {@code background} property.
   * The update group for this policy is set to slow.
   * @see #background
   */
  public BCloudTuningPolicy getBackground() { return (BCloudTuningPolicy) get(background); }

  /**
   * Set the {@code background} property.
   * @see #background
   */
  public void setBackground(BCloudTuningPolicy v) { set(background,v,null); }

  //region Type
  @Override
  public Type getType() { return TYPE; }

  // Only cloud tuning policies may be added to this map, which keeps the casts in the getters
  // valid.
  public boolean isChildLegal(BComponent component)
  {
    return component instanceof BCloudTuningPolicy;
  }

  public static final Type TYPE = Sys.loadType(BCloudTuningPolicyMap.class);
  //endregion Type
}
