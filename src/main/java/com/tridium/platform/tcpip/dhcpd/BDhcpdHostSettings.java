package com.tridium.platform.tcpip.dhcpd;

import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BComponent;
import javax.baja.sys.BVector;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Host settings relating to the DHCP server (dhcpd): the paths of its files
 * and its subnets.
 * 
 */

@NiagaraType
@NiagaraProperties
({
  // Like the adapter settings, these are read-only and transient, so they are refreshed by code
  // rather than persisted. The three paths default to empty strings until they are set.
  @NiagaraProperty(
    name = "dhcpdConfPath",
    type = "String",
    defaultValue = "",
    flags = Flags.READONLY|Flags.TRANSIENT
  ),
  @NiagaraProperty(
    name = "dhcpdLeasePath",
    type = "String",
    defaultValue = "",
    flags = Flags.READONLY|Flags.TRANSIENT
  ),
  @NiagaraProperty(
    name = "dhcpdAdaptersListPath",
    type = "String",
    defaultValue = "",
    flags = Flags.READONLY|Flags.TRANSIENT
  ),
  @NiagaraProperty(
    name = "dhcpdSubnets",
    type = "BVector",
    defaultValue = "new BVector()",
    flags = Flags.READONLY|Flags.TRANSIENT
  )
})
public class BDhcpdHostSettings
  extends BComponent
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  //region Property "dhcpdConfPath"

  /**
   * Slot for the {@code dhcpdConfPath} property.
   * @see #getDhcpdConfPath
   * @see #setDhcpdConfPath
   */
  public static final Property dhcpdConfPath = newProperty(Flags.READONLY | Flags.TRANSIENT, "", null);
  
  /**
   * Get the {@code dhcpdConfPath} property.
   * @see #dhcpdConfPath 
   */
  public String getDhcpdConfPath() { return getString(dhcpdConfPath); }
  
  /**
   * Set the {@code dhcpdConfPath} property.
   * @see #dhcpdConfPath
   */
  public void setDhcpdConfPath(String v) { setString(dhcpdConfPath, v, null); }

  //endregion Property "dhcpdConfPath"

  //region Property "dhcpdLeasePath"

  /**
   * Slot for the {@code dhcpdLeasePath} property.
   * @see #getDhcpdLeasePath
   * @see #setDhcpdLeasePath
   */
  public static final Property dhcpdLeasePath = newProperty(Flags.READONLY | Flags.TRANSIENT, "", null);
  
  /**
   * Get the {@code dhcpdLeasePath} property.
   * @see #dhcpdLeasePath 
   */
  public String getDhcpdLeasePath() { return getString(dhcpdLeasePath); }
  
  /**
   * Set the {@code dhcpdLeasePath} property.
   * @see #dhcpdLeasePath
   */
  public void setDhcpdLeasePath(String v) { setString(dhcpdLeasePath, v, null); }

  //endregion Property "dhcpdLeasePath"

  //region Property "dhcpdAdaptersListPath"

  /**
   * Slot for the {@code dhcpdAdaptersListPath} property.
   * @see #getDhcpdAdaptersListPath
   * @see #setDhcpdAdaptersListPath
   */
  public static final Property dhcpdAdaptersListPath = newProperty(Flags.READONLY | Flags.TRANSIENT, "", null);
  
  /**
   * Get the {@code dhcpdAdaptersListPath} property.
   * @see #dhcpdAdaptersListPath 
   */
  public String getDhcpdAdaptersListPath() { return getString(dhcpdAdaptersListPath); }
  
  /**
   * Set the {@code dhcpdAdaptersListPath} property.
   * @see #dhcpdAdaptersListPath
   */
  public void setDhcpdAdaptersListPath(String v) { setString(dhcpdAdaptersListPath, v, null); }

  //endregion Property "dhcpdAdaptersListPath"

  //region Property "dhcpdSubnets"

  /**
   * Slot for the {@code dhcpdSubnets} property.
   * @see #getDhcpdSubnets
   * @see #setDhcpdSubnets
   */
  public static final Property dhcpdSubnets = newProperty(Flags.READONLY | Flags.TRANSIENT, new BVector(), null);
  
  /**
   * Get the {@code dhcpdSubnets} property.
   * @see #dhcpdSubnets 
   */
  public BVector getDhcpdSubnets() { return (BVector)get(dhcpdSubnets); }
  
  /**
   * Set the {@code dhcpdSubnets} property.
   * @see #dhcpdSubnets
   */
  public void setDhcpdSubnets(BVector v) { set(dhcpdSubnets, v, null); }

  //endregion Property "dhcpdSubnets"

  //region Type

  @Override
  public Type getType() { return TYPE; }
  // This registers the type with the Baja type system. getType returns this value.
  public static final Type TYPE = Sys.loadType(BDhcpdHostSettings.class);

  //endregion Type

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
}
