package com.tridium.platform.tcpip.link;

import javax.baja.data.BIDataValue;
import javax.baja.nre.annotations.Facet;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BFacets;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.units.BUnit;

/**
 * TcpIp link settings relating to daisy chain.
 * 
 */
@NiagaraType
@NiagaraProperties
({
  // These properties are read-only and transient, so code refreshes them rather than the station
  // persisting them. isStpSupported defaults to true, while the other flags default to false.
  @NiagaraProperty(
    name = "isDaisyChainEnabled",
    type = "boolean",
    defaultValue = "false",
    flags = Flags.READONLY|Flags.TRANSIENT
  ),
  @NiagaraProperty(
    name = "isStpSupported",
    type = "boolean",
    defaultValue = "true",
    flags = Flags.READONLY|Flags.TRANSIENT
  ),  
  @NiagaraProperty(
    name = "isStpEnabled",
    type = "boolean",
    defaultValue = "false",
    flags = Flags.READONLY|Flags.TRANSIENT
  ),

  @NiagaraProperty(
    name = "bridgePriority",
    type = "BBridgePriority",
    defaultValue = "BBridgePriority.bridgePriority49152",
    flags = Flags.READONLY|Flags.TRANSIENT
  ),
  @NiagaraProperty(
    name = "portPriority1",
    type = "BPortPriority",
    defaultValue = "BPortPriority.portPriority128",
    flags = Flags.READONLY|Flags.TRANSIENT
  ),
  @NiagaraProperty(
    name = "portPriority2",
    type = "BPortPriority",
    defaultValue = "BPortPriority.portPriority128",
    flags = Flags.READONLY|Flags.TRANSIENT
  ),
  @NiagaraProperty(
    name = "helloTime",
    type = "BRelTime",
    defaultValue = "BRelTime.makeSeconds(2)",
    facets = @Facet("BFacets.make(new String[] { BFacets.UNITS, BFacets.MIN, BFacets.MAX, BFacets.SHOW_SECONDS }, new BIDataValue[] { BUnit.getUnit(\"second\"), BRelTime.makeSeconds(1), BRelTime.makeSeconds(10), BBoolean.TRUE })"),
    flags = Flags.READONLY|Flags.TRANSIENT
  ),
  @NiagaraProperty(
    name = "forwardDelayTime",
    type = "BRelTime",
    defaultValue = "BRelTime.makeSeconds(15)",
    facets = @Facet("BFacets.make(new String[] { BFacets.UNITS, BFacets.MIN, BFacets.MAX, BFacets.SHOW_SECONDS }, new BIDataValue[] { BUnit.getUnit(\"second\"), BRelTime.makeSeconds(4), BRelTime.makeSeconds(30), BBoolean.TRUE })"),
    flags = Flags.READONLY|Flags.TRANSIENT
  ),
  @NiagaraProperty(
    name = "maxAgingTime",
    type = "BRelTime",
    defaultValue = "BRelTime.makeSeconds(20)",
    facets = @Facet("BFacets.make(new String[] { BFacets.UNITS, BFacets.MIN, BFacets.MAX, BFacets.SHOW_SECONDS }, new BIDataValue[] { BUnit.getUnit(\"second\"), BRelTime.makeSeconds(6), BRelTime.makeSeconds(40), BBoolean.TRUE })"),
    flags = Flags.READONLY|Flags.TRANSIENT
  )
})
public class BDaisyChainSettings
  extends BTcpIpLinkSettings
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  //region Property "isDaisyChainEnabled"

  /**
   * Slot for the {@code isDaisyChainEnabled} property.
   * @see #getIsDaisyChainEnabled
   * @see #setIsDaisyChainEnabled
   */
  public static final Property isDaisyChainEnabled = newProperty(Flags.READONLY | Flags.TRANSIENT, false, null);
  
  /**
   * Get the {@code isDaisyChainEnabled} property.
   * @see #isDaisyChainEnabled 
   */
  public boolean getIsDaisyChainEnabled() { return getBoolean(isDaisyChainEnabled); }
  
  /**
   * Set the {@code isDaisyChainEnabled} property.
   * @see #isDaisyChainEnabled
   */
  public void setIsDaisyChainEnabled(boolean v) { setBoolean(isDaisyChainEnabled, v, null); }

  //endregion Property "isDaisyChainEnabled"

  //region Property "isStpSupported"

  /**
   * Slot for the {@code isStpSupported} property.
   * @see #getIsStpSupported
   * @see #setIsStpSupported
   */
  public static final Property isStpSupported = newProperty(Flags.READONLY | Flags.TRANSIENT, true, null);
  
  /**
   * Get the {@code isStpSupported} property.
   * @see #isStpSupported 
   */
  public boolean getIsStpSupported() { return getBoolean(isStpSupported); }
  
  /**
   * Set the {@code isStpSupported} property.
   * @see #isStpSupported
   */
  public void setIsStpSupported(boolean v) { setBoolean(isStpSupported, v, null); }

  //endregion Property "isStpSupported"

  //region Property "isStpEnabled"

  /**
   * Slot for the {@code isStpEnabled} property.
   * @see #getIsStpEnabled
   * @see #setIsStpEnabled
   */
  public static final Property isStpEnabled = newProperty(Flags.READONLY | Flags.TRANSIENT, false, null);
  
  /**
   * Get the {@code isStpEnabled} property.
   * @see #isStpEnabled 
   */
  public boolean getIsStpEnabled() { return getBoolean(isStpEnabled); }
  
  /**
   * Set the {@code isStpEnabled} property.
   * @see #isStpEnabled
   */
  public void setIsStpEnabled(boolean v) { setBoolean(isStpEnabled, v, null); }

  //endregion Property "isStpEnabled"

  //region Property "bridgePriority"

  /**
   * Slot for the {@code bridgePriority} property.
   * @see #getBridgePriority
   * @see #setBridgePriority
   */
  public static final Property bridgePriority = newProperty(Flags.READONLY | Flags.TRANSIENT, BBridgePriority.bridgePriority49152, null);
  
  /**
   * Get the {@code bridgePriority} property.
   * @see #bridgePriority 
   */
  public BBridgePriority getBridgePriority() { return (BBridgePriority)get(bridgePriority); }
  
  /**
   * Set the {@code bridgePriority} property.
   * @see #bridgePriority
   */
  public void setBridgePriority(BBridgePriority v) { set(bridgePriority, v, null); }

  //endregion Property "bridgePriority"

  //region Property "portPriority1"

  /**
   * Slot for the {@code portPriority1} property.
   * @see #getPortPriority1
   * @see #setPortPriority1
   */
  public static final Property portPriority1 = newProperty(Flags.READONLY | Flags.TRANSIENT, BPortPriority.portPriority128, null);
  
  /**
   * Get the {@code portPriority1} property.
   * @see #portPriority1 
   */
  public BPortPriority getPortPriority1() { return (BPortPriority)get(portPriority1); }
  
  /**
   * Set the {@code portPriority1} property.
   * @see #portPriority1
   */
  public void setPortPriority1(BPortPriority v) { set(portPriority1, v, null); }

  //endregion Property "portPriority1"

  //region Property "portPriority2"

  /**
   * Slot for the {@code portPriority2} property.
   * @see #getPortPriority2
   * @see #setPortPriority2
   */
  public static final Property portPriority2 = newProperty(Flags.READONLY | Flags.TRANSIENT, BPortPriority.portPriority128, null);
  
  /**
   * Get the {@code portPriority2} property.
   * @see #portPriority2 
   */
  public BPortPriority getPortPriority2() { return (BPortPriority)get(portPriority2); }
  
  /**
   * Set the {@code portPriority2} property.
   * @see #portPriority2
   */
  public void setPortPriority2(BPortPriority v) { set(portPriority2, v, null); }

  //endregion Property "portPriority2"

  //region Property "helloTime"

  /**
   * Slot for the {@code helloTime} property.
   * @see #getHelloTime
   * @see #setHelloTime
   */
  public static final Property helloTime = newProperty(Flags.READONLY | Flags.TRANSIENT, BRelTime.makeSeconds(2), BFacets.make(new String[] { "units", "min", "max", "showSeconds" }, new BIDataValue[] { BUnit.getUnit("second"), BRelTime.makeSeconds(1), BRelTime.makeSeconds(10), BBoolean.TRUE }));
  
  /**
   * Get the {@code helloTime} property.
   * @see #helloTime 
   */
  public BRelTime getHelloTime() { return (BRelTime)get(helloTime); }
  
  /**
   * Set the {@code helloTime} property.
   * @see #helloTime
   */
  public void setHelloTime(BRelTime v) { set(helloTime, v, null); }

  //endregion Property "helloTime"

  //region Property "forwardDelayTime"

  /**
   * Slot for the {@code forwardDelayTime} property.
   * @see #getForwardDelayTime
   * @see #setForwardDelayTime
   */
  public static final Property forwardDelayTime = newProperty(Flags.READONLY | Flags.TRANSIENT, BRelTime.makeSeconds(15), BFacets.make(new String[] { "units", "min", "max", "showSeconds" }, new BIDataValue[] { BUnit.getUnit("second"), BRelTime.makeSeconds(4), BRelTime.makeSeconds(30), BBoolean.TRUE }));
  
  /**
   * Get the {@code forwardDelayTime} property.
   * @see #forwardDelayTime 
   */
  public BRelTime getForwardDelayTime() { return (BRelTime)get(forwardDelayTime); }
  
  /**
   * Set the {@code forwardDelayTime} property.
   * @see #forwardDelayTime
   */
  public void setForwardDelayTime(BRelTime v) { set(forwardDelayTime, v, null); }

  //endregion Property "forwardDelayTime"

  //region Property "maxAgingTime"

  /**
   * Slot for the {@code maxAgingTime} property.
   * @see #getMaxAgingTime
   * @see #setMaxAgingTime
   */
  public static final Property maxAgingTime = newProperty(Flags.READONLY | Flags.TRANSIENT, BRelTime.makeSeconds(20), BFacets.make(new String[] { "units", "min", "max", "showSeconds" }, new BIDataValue[] { BUnit.getUnit("second"), BRelTime.makeSeconds(6), BRelTime.makeSeconds(40), BBoolean.TRUE }));
  
  /**
   * Get the {@code maxAgingTime} property.
   * @see #maxAgingTime 
   */
  public BRelTime getMaxAgingTime() { return (BRelTime)get(maxAgingTime); }
  
  /**
   * Set the {@code maxAgingTime} property.
   * @see #maxAgingTime
   */
  public void setMaxAgingTime(BRelTime v) { set(maxAgingTime, v, null); }

  //endregion Property "maxAgingTime"

  //region Type

  @Override
  public Type getType() { return TYPE; }
  // This registers the type with the Baja type system, which getType relies on.
  public static final Type TYPE = Sys.loadType(BDaisyChainSettings.class);

  //endregion Type

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/  

  ////////////////////////////////////////////////////////////////
  // BTcpIpLinkSettings
  ////////////////////////////////////////////////////////////////  

  /**
   * Return the daisyChain link mode.
   */
  @Override
  public BLinkMode getLinkMode() { return BLinkMode.daisyChain; }
}
