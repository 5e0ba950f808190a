package com.tridium.platform.tcpip.dhcpd;

import javax.baja.data.BIDataValue;
import javax.baja.nre.annotations.Facet;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.units.BUnit;

/**
 * Settings relating to the DHCP server (dhcpd) of an adapter.
 * 
 */

@NiagaraType
@NiagaraProperties
({
  // Every property here is read-only and transient, so it is not saved with the station and cannot
  // be edited from a property sheet. Code fills the values in through the setters, and they are
  // lost on restart.
  @NiagaraProperty(
    name = "isReadOnly",
    type = "boolean",
    defaultValue = "false",
    flags = Flags.READONLY|Flags.TRANSIENT
  ),
  @NiagaraProperty(
    name = "isDhcpdIpv4Supported",
    type = "boolean",
    defaultValue = "false",
    flags = Flags.READONLY|Flags.TRANSIENT
  ),  
  @NiagaraProperty(
    name = "isDhcpdIpv4Enabled",
    type = "boolean",
    defaultValue = "false",
    flags = Flags.READONLY|Flags.TRANSIENT
  ),
  @NiagaraProperty(
    name = "defaultLeaseTime",
    type = "BRelTime",
    defaultValue = "BRelTime.makeSeconds(43200)",
    facets = @Facet("BFacets.make(new String[] { BFacets.UNITS, BFacets.MIN, BFacets.SHOW_SECONDS }, new BIDataValue[] { BUnit.getUnit(\"second\"), BRelTime.makeSeconds(5 * 60), BBoolean.TRUE })"),
    flags = Flags.READONLY|Flags.TRANSIENT
  ),
  @NiagaraProperty(
    name = "maxLeaseTime",
    type = "BRelTime",
    defaultValue = "BRelTime.makeSeconds(86400)",
    facets = @Facet("BFacets.make(new String[] { BFacets.UNITS, BFacets.MIN, BFacets.SHOW_SECONDS }, new BIDataValue[] { BUnit.getUnit(\"second\"), BRelTime.makeSeconds(5 * 60), BBoolean.TRUE })"),
    flags = Flags.READONLY|Flags.TRANSIENT
  ),
  @NiagaraProperty(
    name = "subnet",
    type = "String",
    defaultValue = "",
    flags = Flags.READONLY|Flags.TRANSIENT
  ),
  @NiagaraProperty(
    name = "subnetMask",
    type = "String",
    defaultValue = "",
    flags = Flags.READONLY|Flags.TRANSIENT
  ),
  @NiagaraProperty(
    name = "startClientAddress",
    type = "String",
    defaultValue = "",
    flags = Flags.READONLY|Flags.TRANSIENT
  ),
  @NiagaraProperty(
    name = "range",
    type = "int",
    defaultValue = "10",
    facets = {
      @Facet(name = "BFacets.MIN", value = "1"),
      @Facet(name = "BFacets.MAX", value = "240")
    },
    flags = Flags.READONLY|Flags.TRANSIENT
  )
})
public class BDhcpdAdapterSettings
  extends BComponent
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  //region Property "isReadOnly"

  /**
   * Slot for the {@code isReadOnly} property.
   * @see #getIsReadOnly
   * @see #setIsReadOnly
   */
  public static final Property isReadOnly = newProperty(Flags.READONLY | Flags.TRANSIENT, false, null);
  
  /**
   * Get the {@code isReadOnly} property.
   * @see #isReadOnly
   */
  public boolean getIsReadOnly() { return getBoolean(isReadOnly); }
  
  /**
   * Set the {@code isReadOnly} property.
   * @see #isReadOnly
   */
  public void setIsReadOnly(boolean v) { setBoolean(isReadOnly, v, null); }

  //endregion Property "isReadOnly"

  //region Property "isDhcpdIpv4Supported"

  /**
   * Slot for the {@code isDhcpdIpv4Supported} property.
   * @see #getIsDhcpdIpv4Supported
   * @see #setIsDhcpdIpv4Supported
   */
  public static final Property isDhcpdIpv4Supported = newProperty(Flags.READONLY | Flags.TRANSIENT, false, null);
  
  /**
   * Get the {@code isDhcpdIpv4Supported} property.
   * @see #isDhcpdIpv4Supported 
   */
  public boolean getIsDhcpdIpv4Supported() { return getBoolean(isDhcpdIpv4Supported); }
  
  /**
   * Set the {@code isDhcpdIpv4Supported} property.
   * @see #isDhcpdIpv4Supported
   */
  public void setIsDhcpdIpv4Supported(boolean v) { setBoolean(isDhcpdIpv4Supported, v, null); }

  //endregion Property "isDhcpdIpv4Supported"

  //region Property "isDhcpdIpv4Enabled"

  /**
   * Slot for the {@code isDhcpdIpv4Enabled} property.
   * @see #getIsDhcpdIpv4Enabled
   * @see #setIsDhcpdIpv4Enabled
   */
  public static final Property isDhcpdIpv4Enabled = newProperty(Flags.READONLY | Flags.TRANSIENT, false, null);
  
  /**
   * Get the {@code isDhcpdIpv4Enabled} property.
   * @see #isDhcpdIpv4Enabled 
   */
  public boolean getIsDhcpdIpv4Enabled() { return getBoolean(isDhcpdIpv4Enabled); }
  
  /**
   * Set the {@code isDhcpdIpv4Enabled} property.
   * @see #isDhcpdIpv4Enabled
   */
  public void setIsDhcpdIpv4Enabled(boolean v) { setBoolean(isDhcpdIpv4Enabled, v, null); }

  //endregion Property "isDhcpdIpv4Enabled"

  //region Property "defaultLeaseTime"

  /**
   * Slot for the {@code defaultLeaseTime} property.
   * @see #getDefaultLeaseTime
   * @see #setDefaultLeaseTime
   */
  public static final Property defaultLeaseTime = newProperty(Flags.READONLY | Flags.TRANSIENT, BRelTime.makeSeconds(43200), BFacets.make(new String[] { "units", "min", "showSeconds" }, new BIDataValue[] { BUnit.getUnit("second"), BRelTime.makeSeconds(5 * 60), BBoolean.TRUE }));
  
  /**
   * Get the {@code defaultLeaseTime} property.
   * @see #defaultLeaseTime 
   */
  public BRelTime getDefaultLeaseTime() { return (BRelTime)get(defaultLeaseTime); }
  
  /**
   * Set the {@code defaultLeaseTime} property.
   * @see #defaultLeaseTime
   */
  public void setDefaultLeaseTime(BRelTime v) { set(defaultLeaseTime, v, null); }

  //endregion Property "defaultLeaseTime"

  //region Property "maxLeaseTime"

  /**
   * Slot for the {@code maxLeaseTime} property.
   * @see #getMaxLeaseTime
   * @see #setMaxLeaseTime
   */
  public static final Property maxLeaseTime = newProperty(Flags.READONLY | Flags.TRANSIENT, BRelTime.makeSeconds(86400), BFacets.make(new String[] { "units", "min", "showSeconds" }, new BIDataValue[] { BUnit.getUnit("second"), BRelTime.makeSeconds(5 * 60), BBoolean.TRUE }));
  
  /**
   * Get the {@code maxLeaseTime} property.
   * @see #maxLeaseTime 
   */
  public BRelTime getMaxLeaseTime() { return (BRelTime)get(maxLeaseTime); }
  
  /**
   * Set the {@code maxLeaseTime} property.
   * @see #maxLeaseTime
   */
  public void setMaxLeaseTime(BRelTime v) { set(maxLeaseTime, v, null); }

  //endregion Property "maxLeaseTime"

  //region Property "subnet"

  /**
   * Slot for the {@code subnet} property.
   * @see #getSubnet
   * @see #setSubnet
   */
  public static final Property subnet = newProperty(Flags.READONLY | Flags.TRANSIENT, "", null);
  
  /**
   * Get the {@code subnet} property.
   * @see #subnet 
   */
  public String getSubnet() { return getString(subnet); }
  
  /**
   * Set the {@code subnet} property.
   * @see #subnet
   */
  public void setSubnet(String v) { setString(subnet, v, null); }

  //endregion Property "subnet"

  //region Property "subnetMask"

  /**
   * Slot for the {@code subnetMask} property.
   * @see #getSubnetMask
   * @see #setSubnetMask
   */
  public static final Property subnetMask = newProperty(Flags.READONLY | Flags.TRANSIENT, "", null);
  
  /**
   * Get the {@code subnetMask} property.
   * @see #subnetMask 
   */
  public String getSubnetMask() { return getString(subnetMask); }
  
  /**
   * Set the {@code subnetMask} property.
   * @see #subnetMask
   */
  public void setSubnetMask(String v) { setString(subnetMask, v, null); }

  //endregion Property "subnetMask"

  //region Property "startClientAddress"

  /**
   * Slot for the {@code startClientAddress} property.
   * @see #getStartClientAddress
   * @see #setStartClientAddress
   */
  public static final Property startClientAddress = newProperty(Flags.READONLY | Flags.TRANSIENT, "", null);
  
  /**
   * Get the {@code startClientAddress} property.
   * @see #startClientAddress 
   */
  public String getStartClientAddress() { return getString(startClientAddress); }
  
  /**
   * Set the {@code startClientAddress} property.
   * @see #startClientAddress
   */
  public void setStartClientAddress(String v) { setString(startClientAddress, v, null); }

  //endregion Property "startClientAddress"

  //region Property "range"

  /**
   * Slot for the {@code range} property.
   * @see #getRange
   * @see #setRange
   */
  public static final Property range = newProperty(Flags.READONLY | Flags.TRANSIENT, 10, BFacets.make(BFacets.make("min", 1), BFacets.make("max", 240)));
  
  /**
   * Get the {@code range} property.
   * @see #range 
   */
  public int getRange() { return getInt(range); }
  
  /**
   * Set the {@code range} property.
   * @see #range
   */
  public void setRange(int v) { setInt(range, v, null); }

  //endregion Property "range"

  //region Type

  @Override
  public Type getType() { return TYPE; }
  // This registers the type with the Baja type system. getType depends on it, and so does loading
  // any instance by type.
  public static final Type TYPE = Sys.loadType(BDhcpdAdapterSettings.class);

  //endregion Type

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
}
