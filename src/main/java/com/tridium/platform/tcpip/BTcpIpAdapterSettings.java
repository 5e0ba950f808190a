package com.tridium.platform.tcpip;

import javax.baja.data.BIDataValue;
import javax.baja.nre.annotations.Facet;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BComponent;
import javax.baja.sys.BComponentEvent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIcon;
import javax.baja.sys.BInteger;
import javax.baja.sys.BVector;
import javax.baja.sys.Property;
import javax.baja.sys.Subscriber;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Holds the TCP/IP settings for one adapter.
 */
@NiagaraType
@NiagaraProperties({
  // The property order here drives the generated slot order below. The maxDnsHosts entry carries
  // different flags from the rest, so copy its flags deliberately when adding entries. The
  // ipv6SubnetPrefixLength facets bound editors to 1 through 128, and its default of 64 lies
  // inside that range.
  @NiagaraProperty(
    name = "adapterId",
    type = "String",
    defaultValue = "",
    flags = 3
  ),
  @NiagaraProperty(
    name = "isAdapterReadonly",
    type = "boolean",
    defaultValue = "false",
    flags = 3
  ),
  @NiagaraProperty(
    name = "isAdapterEnabled",
    type = "boolean",
    defaultValue = "true",
    flags = 3
  ),
  @NiagaraProperty(
    name = "canDisableAdapter",
    type = "boolean",
    defaultValue = "false",
    flags = 3
  ),
  @NiagaraProperty(
    name = "description",
    type = "String",
    defaultValue = "",
    flags = 3
  ),
  @NiagaraProperty(
    name = "mediaAccessControlAddress",
    type = "String",
    defaultValue = "",
    flags = 3
  ),
  @NiagaraProperty(
    name = "isDhcpEnabled",
    type = "boolean",
    defaultValue = "true",
    flags = 3
  ),
  @NiagaraProperty(
    name = "canUseDhcp",
    type = "boolean",
    defaultValue = "true",
    flags = 3
  ),
  @NiagaraProperty(
    name = "defaultGateway",
    type = "String",
    defaultValue = "",
    flags = 3
  ),
  @NiagaraProperty(
    name = "dnsHosts",
    type = "BVector",
    defaultValue = "new BVector()",
    flags = 3
  ),
  @NiagaraProperty(
    name = "maxDnsHosts",
    type = "int",
    defaultValue = "2",
    flags = 6
  ),
  @NiagaraProperty(
    name = "domain",
    type = "String",
    defaultValue = "",
    flags = 3
  ),
  @NiagaraProperty(
    name = "ipAddress",
    type = "String",
    defaultValue = "",
    flags = 3
  ),
  @NiagaraProperty(
    name = "subnetMask",
    type = "String",
    defaultValue = "",
    flags = 3
  ),
  @NiagaraProperty(
    name = "dhcpHost",
    type = "String",
    defaultValue = "",
    flags = 3
  ),
  @NiagaraProperty(
    name = "dhcpLeaseGranted",
    type = "String",
    defaultValue = "",
    flags = 3
  ),
  @NiagaraProperty(
    name = "dhcpLeaseExpires",
    type = "String",
    defaultValue = "",
    flags = 3
  ),
  @NiagaraProperty(
    name = "isIpv6DhcpEnabled",
    type = "boolean",
    defaultValue = "true",
    flags = 3
  ),
  @NiagaraProperty(
    name = "canUseIpv6Dhcp",
    type = "boolean",
    defaultValue = "true",
    flags = 3
  ),
  @NiagaraProperty(
    name = "isIpv6Supported",
    type = "boolean",
    defaultValue = "false",
    flags = 3
  ),
  @NiagaraProperty(
    name = "isIpv6Enabled",
    type = "boolean",
    defaultValue = "false",
    flags = 3
  ),
  @NiagaraProperty(
    name = "canDisableIpv6",
    type = "boolean",
    defaultValue = "false",
    flags = 3
  ),
  @NiagaraProperty(
    name = "ipv6Address",
    type = "String",
    defaultValue = "",
    flags = 3
  ),
  @NiagaraProperty(
    name = "ipv6SubnetPrefixLength",
    type = "int",
    defaultValue = "64",
    facets = @Facet("BFacets.make(new String[] { BFacets.MIN, BFacets.MAX }, new BIDataValue[] { BInteger.make(1), BInteger.make(128) })"),
    flags = 3
  ),
  @NiagaraProperty(
    name = "ipv6DefaultGateway",
    type = "String",
    defaultValue = "",
    flags = 3
  ),
  @NiagaraProperty(
    name = "ipv6DefaultDevice",
    type = "String",
    defaultValue = "",
    flags = 3
  ),  
  @NiagaraProperty(
    name = "ipv6DnsHosts",
    type = "BVector",
    defaultValue = "new BVector()",
    flags = 3
  ),
  @NiagaraProperty(
    name = "ipv6DhcpHost",
    type = "String",
    defaultValue = "",
    flags = 3
  ),
  @NiagaraProperty(
    name = "ipv6DhcpLeaseGranted",
    type = "String",
    defaultValue = "",
    flags = 3
  ),
  @NiagaraProperty(
    name = "ipv6DhcpLeaseExpires",
    type = "String",
    defaultValue = "",
    flags = 3
  )  
})
public class BTcpIpAdapterSettings
  extends BComponent
{
  //region /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
//@formatter:off
  /**  Slot for the {@code adapterId} property.  */
  public static final Property adapterId = newProperty(3, "", null);
   
  /**  Get the {@code adapterId} property.  */
  public String getAdapterId() { return getString(adapterId); }
   
  /**  Set the {@code adapterId} property.  */
  public void setAdapterId(String v) { setString(adapterId, v, null); }
   
  /**  Slot for the {@code isAdapterReadonly} property.  */
  public static final Property isAdapterReadonly = newProperty(3, false, null);
   
  /**  Get the {@code isAdapterReadonly} property.  */
  public boolean getIsAdapterReadonly() { return getBoolean(isAdapterReadonly); }
   
  /**  Set the {@code isAdapterReadonly} property.  */
  public void setIsAdapterReadonly(boolean v) { setBoolean(isAdapterReadonly, v, null); }
   
  /**  Slot for the {@code isAdapterEnabled} property.  */
  public static final Property isAdapterEnabled = newProperty(3, true, null);
   
  /**  Get the {@code isAdapterEnabled} property.  */
  public boolean getIsAdapterEnabled() { return getBoolean(isAdapterEnabled); }
   
  /**  Set the {@code isAdapterEnabled} property.  */
  public void setIsAdapterEnabled(boolean v) { setBoolean(isAdapterEnabled, v, null); }
   
  /**  Slot for the {@code canDisableAdapter} property.  */
  public static final Property canDisableAdapter = newProperty(3, false, null);
   
  /**  Get the {@code canDisableAdapter} property.  */
  public boolean getCanDisableAdapter() { return getBoolean(canDisableAdapter); }
   
  /**  Set the {@code canDisableAdapter} property.  */
  public void setCanDisableAdapter(boolean v) { setBoolean(canDisableAdapter, v, null); }
   
  /**  Slot for the {@code description} property.  */
  public static final Property description = newProperty(3, "", null);
   
  /**  Get the {@code description} property.  */
  public String getDescription() { return getString(description); }
   
  /**  Set the {@code description} property.  */
  public void setDescription(String v) { setString(description, v, null); }
   
  /**  Slot for the {@code mediaAccessControlAddress} property.  */
  public static final Property mediaAccessControlAddress = newProperty(3, "", null);
   
  /**  Get the {@code mediaAccessControlAddress} property.  */
  public String getMediaAccessControlAddress() { return getString(mediaAccessControlAddress); }
   
  /**  Set the {@code mediaAccessControlAddress} property.  */
  public void setMediaAccessControlAddress(String v) { setString(mediaAccessControlAddress, v, null); }
   
  /**  Slot for the {@code isDhcpEnabled} property.  */
  public static final Property isDhcpEnabled = newProperty(3, true, null);
   
  /**  Get the {@code isDhcpEnabled} property.  */
  public boolean getIsDhcpEnabled() { return getBoolean(isDhcpEnabled); }
   
  /**  Set the {@code isDhcpEnabled} property.  */
  public void setIsDhcpEnabled(boolean v) { setBoolean(isDhcpEnabled, v, null); }
   
  /**  Slot for the {@code canUseDhcp} property.  */
  public static final Property canUseDhcp = newProperty(3, true, null);
   
  /**  Get the {@code canUseDhcp} property.  */
  public boolean getCanUseDhcp() { return getBoolean(canUseDhcp); }
   
  /**  Set the {@code canUseDhcp} property.  */
  public void setCanUseDhcp(boolean v) { setBoolean(canUseDhcp, v, null); }
   
  /**  Slot for the {@code defaultGateway} property.  */
  public static final Property defaultGateway = newProperty(3, "", null);
   
  /**  Get the {@code defaultGateway} property.  */
  public String getDefaultGateway() { return getString(defaultGateway); }
   
  /**  Set the {@code defaultGateway} property.  */
  public void setDefaultGateway(String v) { setString(defaultGateway, v, null); }
   
  /**  Slot for the {@code dnsHosts} property.  */
  public static final Property dnsHosts = newProperty(3, new BVector(), null);
   
  /**  Get the {@code dnsHosts} property.  */
  public BVector getDnsHosts() { return (BVector)get(dnsHosts); }
   
  /**  Set the {@code dnsHosts} property.  */
  public void setDnsHosts(BVector v) { set(dnsHosts, v, null); }
   
  /**  Slot for the {@code maxDnsHosts} property.  */
  public static final Property maxDnsHosts = newProperty(6, 2, null);
   
  /**  Get the {@code maxDnsHosts} property.  */
  public int getMaxDnsHosts() { return getInt(maxDnsHosts); }
   
  /**  Set the {@code maxDnsHosts} property.  */
  public void setMaxDnsHosts(int v) { setInt(maxDnsHosts, v, null); }
   
  /**  Slot for the {@code domain} property.  */
  public static final Property domain = newProperty(3, "", null);
   
  /**  Get the {@code domain} property.  */
  public String getDomain() { return getString(domain); }
   
  /**  Set the {@code domain} property.  */
  public void setDomain(String v) { setString(domain, v, null); }
   
  /**  Slot for the {@code ipAddress} property.  */
  public static final Property ipAddress = newProperty(3, "", null);
   
  /**  Get the {@code ipAddress} property.  */
  public String getIpAddress() { return getString(ipAddress); }
   
  /**  Set the {@code ipAddress} property.  */
  public void setIpAddress(String v) { setString(ipAddress, v, null); }
   
  /**  Slot for the {@code subnetMask} property.  */
  public static final Property subnetMask = newProperty(3, "", null);
   
  /**  Get the {@code subnetMask} property.  */
  public String getSubnetMask() { return getString(subnetMask); }
   
  /**  Set the {@code subnetMask} property.  */
  public void setSubnetMask(String v) { setString(subnetMask, v, null); }
   
  /**  Slot for the {@code dhcpHost} property.  */
  public static final Property dhcpHost = newProperty(3, "", null);
   
  /**  Get the {@code dhcpHost} property.  */
  public String getDhcpHost() { return getString(dhcpHost); }
   
  /**  Set the {@code dhcpHost} property.  */
  public void setDhcpHost(String v) { setString(dhcpHost, v, null); }
   
  /**  Slot for the {@code dhcpLeaseGranted} property.  */
  public static final Property dhcpLeaseGranted = newProperty(3, "", null);
   
  /**  Get the {@code dhcpLeaseGranted} property.  */
  public String getDhcpLeaseGranted() { return getString(dhcpLeaseGranted); }
   
  /**  Set the {@code dhcpLeaseGranted} property.  */
  public void setDhcpLeaseGranted(String v) { setString(dhcpLeaseGranted, v, null); }
   
  /**  Slot for the {@code dhcpLeaseExpires} property.  */
  public static final Property dhcpLeaseExpires = newProperty(3, "", null);
   
  /**  Get the {@code dhcpLeaseExpires} property.  */
  public String getDhcpLeaseExpires() { return getString(dhcpLeaseExpires); }
   
  /**  Set the {@code dhcpLeaseExpires} property.  */
  public void setDhcpLeaseExpires(String v) { setString(dhcpLeaseExpires, v, null); }
   
  /**  Slot for the {@code isIpv6DhcpEnabled} property.  */
  public static final Property isIpv6DhcpEnabled = newProperty(3, true, null);
   
  /**  Get the {@code isIpv6DhcpEnabled} property.  */
  public boolean getIsIpv6DhcpEnabled() { return getBoolean(isIpv6DhcpEnabled); }
   
  /**  Set the {@code isIpv6DhcpEnabled} property.  */
  public void setIsIpv6DhcpEnabled(boolean v) { setBoolean(isIpv6DhcpEnabled, v, null); }
   
  /**  Slot for the {@code canUseIpv6Dhcp} property.  */
  public static final Property canUseIpv6Dhcp = newProperty(3, true, null);
   
  /**  Get the {@code canUseIpv6Dhcp} property.  */
  public boolean getCanUseIpv6Dhcp() { return getBoolean(canUseIpv6Dhcp); }
   
  /**  Set the {@code canUseIpv6Dhcp} property.  */
  public void setCanUseIpv6Dhcp(boolean v) { setBoolean(canUseIpv6Dhcp, v, null); }
   
  /**  Slot for the {@code isIpv6Supported} property.  */
  public static final Property isIpv6Supported = newProperty(3, false, null);
   
  /**  Get the {@code isIpv6Supported} property.  */
  public boolean getIsIpv6Supported() { return getBoolean(isIpv6Supported); }
   
  /**  Set the {@code isIpv6Supported} property.  */
  public void setIsIpv6Supported(boolean v) { setBoolean(isIpv6Supported, v, null); }
   
  /**  Slot for the {@code isIpv6Enabled} property.  */
  public static final Property isIpv6Enabled = newProperty(3, false, null);
   
  /**  Get the {@code isIpv6Enabled} property.  */
  public boolean getIsIpv6Enabled() { return getBoolean(isIpv6Enabled); }
   
  /**  Set the {@code isIpv6Enabled} property.  */
  public void setIsIpv6Enabled(boolean v) { setBoolean(isIpv6Enabled, v, null); }
   
  /**  Slot for the {@code canDisableIpv6} property.  */
  public static final Property canDisableIpv6 = newProperty(3, false, null);
   
  /**  Get the {@code canDisableIpv6} property.  */
  public boolean getCanDisableIpv6() { return getBoolean(canDisableIpv6); }
   
  /**  Set the {@code canDisableIpv6} property.  */
  public void setCanDisableIpv6(boolean v) { setBoolean(canDisableIpv6, v, null); }
   
  /**  Slot for the {@code ipv6Address} property.  */
  public static final Property ipv6Address = newProperty(3, "", null);
   
  /**  Get the {@code ipv6Address} property.  */
  public String getIpv6Address() { return getString(ipv6Address); }
   
  /**  Set the {@code ipv6Address} property.  */
  public void setIpv6Address(String v) { setString(ipv6Address, v, null); }
   
  /**  Slot for the {@code ipv6SubnetPrefixLength} property.  */
  public static final Property ipv6SubnetPrefixLength = newProperty(3, 64, BFacets.make(new String[] {BFacets.MIN, BFacets.MAX}, new BIDataValue[] {BInteger.make(1), BInteger.make(128)}));
   
  /**  Get the {@code ipv6SubnetPrefixLength} property.  */
  public int getIpv6SubnetPrefixLength() { return getInt(ipv6SubnetPrefixLength); }
   
  /**  Set the {@code ipv6SubnetPrefixLength} property.  */
  public void setIpv6SubnetPrefixLength(int v) { setInt(ipv6SubnetPrefixLength, v, null); }
   
  /**  Slot for the {@code ipv6DefaultGateway} property.  */
  public static final Property ipv6DefaultGateway = newProperty(3, "", null);
   
  /**  Get the {@code ipv6DefaultGateway} property.  */
  public String getIpv6DefaultGateway() { return getString(ipv6DefaultGateway); }
   
  /**  Set the {@code ipv6DefaultGateway} property.  */
  public void setIpv6DefaultGateway(String v) { setString(ipv6DefaultGateway, v, null); }
   
  /**  Slot for the {@code ipv6DefaultDevice} property.  */
  public static final Property ipv6DefaultDevice = newProperty(3, "", null);
   
  /**  Get the {@code ipv6DefaultDevice} property.  */
  public String getIpv6DefaultDevice() { return getString(ipv6DefaultDevice); }
   
  /**  Set the {@code ipv6DefaultDevice} property.  */
  public void setIpv6DefaultDevice(String v) { setString(ipv6DefaultDevice, v, null); }
   
  /**  Slot for the {@code ipv6DnsHosts} property.  */
  public static final Property ipv6DnsHosts = newProperty(3, new BVector(), null);
   
  /**  Get the {@code ipv6DnsHosts} property.  */
  public BVector getIpv6DnsHosts() { return (BVector)get(ipv6DnsHosts); }
   
  /**  Set the {@code ipv6DnsHosts} property.  */
  public void setIpv6DnsHosts(BVector v) { set(ipv6DnsHosts, v, null); }
   
  /**  Slot for the {@code ipv6DhcpHost} property.  */
  public static final Property ipv6DhcpHost = newProperty(3, "", null);
   
  /**  Get the {@code ipv6DhcpHost} property.  */
  public String getIpv6DhcpHost() { return getString(ipv6DhcpHost); }
   
  /**  Set the {@code ipv6DhcpHost} property.  */
  public void setIpv6DhcpHost(String v) { setString(ipv6DhcpHost, v, null); }
   
  /**  Slot for the {@code ipv6DhcpLeaseGranted} property.  */
  public static final Property ipv6DhcpLeaseGranted = newProperty(3, "", null);
   
  /**  Get the {@code ipv6DhcpLeaseGranted} property.  */
  public String getIpv6DhcpLeaseGranted() { return getString(ipv6DhcpLeaseGranted); }
   
  /**  Set the {@code ipv6DhcpLeaseGranted} property.  */
  public void setIpv6DhcpLeaseGranted(String v) { setString(ipv6DhcpLeaseGranted, v, null); }
   
  /**  Slot for the {@code ipv6DhcpLeaseExpires} property.  */
  public static final Property ipv6DhcpLeaseExpires = newProperty(3, "", null);
   
  /**  Get the {@code ipv6DhcpLeaseExpires} property.  */
  public String getIpv6DhcpLeaseExpires() { return getString(ipv6DhcpLeaseExpires); }
   
  /**  Set the {@code ipv6DhcpLeaseExpires} property.  */
  public void setIpv6DhcpLeaseExpires(String v) { setString(ipv6DhcpLeaseExpires, v, null); }

//@formatter:on
  /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
  //endregion Properties

  //region Type

  @Override
  public Type getType() { return TYPE; }
  // The type is loaded once per class. getType must return this same constant for the framework to
  // resolve slots.
  public static final Type TYPE = Sys.loadType(BTcpIpAdapterSettings.class);

  //endregion Type

  //region Constructors

  /**
   * Default Constructor
   */
  public BTcpIpAdapterSettings()
  {
    // do nothing ...
  }

  /**
   * Constructor assigning the adapter id.
   *
   * @param s adapter id
   */
  public BTcpIpAdapterSettings(final String s)
  {
    // Only the adapter id is set. Every other property keeps its declared default until it is
    // filled in, for example isAdapterEnabled true, isDhcpEnabled true, and ipv6SubnetPrefixLength
    // 64.
    this.setAdapterId(s);
  }

  //endregion Constructors

  //region Property Access

  /**
   * Gets whether settings are configured per adapter, as reported by the host settings.
   *
   * @return true if adapter-level settings are used.
   */
  public boolean getUsesAdapterLevelSettings()
  {
    // This is a live read through the host, not a copy. The answer changes as soon as the host's
    // usesAdapterLevelSettings changes. It needs the same parent chain as getHostSettings and
    // throws when the adapter is not mounted under a host.
    return getHostSettings().getUsesAdapterLevelSettings();
  }

  //endregion Property Access

  //region Subscription

  @Override
  public void subscribed()
  {
    // Subscribing this adapter also subscribes its host settings. The host in turn subscribes the
    // platform service above it. The whole chain therefore stays live while any view watches a
    // single adapter. This depends on getHostSettings resolving, so it has the same parent
    // preconditions.
    this.subscriber.subscribe(this.getHostSettings());
  }

  // Subscribe and unsubscribe must stay paired on the same subscriber instance. Using a fresh
  // Subscriber here would leave the host subscription in place.
  @Override
  public void unsubscribed()
  {
    // Mirrors subscribed(). It must resolve the same host object that was subscribed, so moving
    // this component between subscribe and unsubscribe would leave the original host subscribed by
    // this subscriber.
    this.subscriber.unsubscribe(this.getHostSettings());
  }

// Empty subscriber, used only to keep the host settings subscribed.

  private Subscriber subscriber = new Subscriber()
  {
    // Events are ignored on purpose. The subscriber exists only so the framework counts the host
    // settings as subscribed.
    public void event(BComponentEvent event) {}
  };

  // Resolves the owning host settings from the component tree rather than from a stored reference.
  // It always reflects the current position in the tree and holds no state of its own.
  public BTcpIpHostSettings getHostSettings()
  {
    // The host settings are found two levels up, so this settings object is expected to sit inside
    // a container, such as the host's adapters vector, that is itself a direct child of a
    // BTcpIpHostSettings. If either parent is missing, getParent() returns null and the call
    // throws a NullPointerException. If the grandparent is some other type, the cast throws a
    // ClassCastException. Detached instances and ones placed directly under the host, with no
    // container between, therefore cannot reach their host settings.
    return (BTcpIpHostSettings) getParent().getParent();
  }

  //endregion Subscription

  /////////////////////////////////////////////////////////////////
// Icon
/////////////////////////////////////////////////////////////////

  @Override
  public BIcon getIcon() { return icon; }

  // One icon instance is shared by every adapter settings object.
  private static final BIcon icon = BIcon.std("deviceNetwork.png");

}
