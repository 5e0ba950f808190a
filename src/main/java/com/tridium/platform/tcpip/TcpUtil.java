/*
 * Converts TCP/IP host and adapter settings between the daemon's XML form and BTcpIpHostSettings /
 * BTcpIpAdapterSettings component trees, and moves them over a BDaemonSession. On the read side,
 * loadFromSession fetches and parses the XML, then the host overload of updateFields fills the
 * host settings and calls the adapter overload once per adapter element. getHostSettingsXml and
 * getAdapterSettingsXml build the reverse XML using the same attribute names and the same IPv6 and
 * adapter-level rules. Both updateFields overloads reconcile child slots in place: they add
 * missing entries, keep existing ones and remove those absent from the XML. saveToSession
 * validates the settings, then sends the host update, each writable adapter's update, an optional
 * save message and an optional hosts file. updateAdapterNames re-keys adapters by IPv4 address
 * when adapter ids differ between two reads.
 */
package com.tridium.platform.tcpip;

import com.tridium.platform.daemon.BDaemonSession;
import com.tridium.platform.daemon.BHostProperties;
import com.tridium.platform.daemon.DaemonFileUtil;
import com.tridium.platform.daemon.file.BCacheAccessPolicy;
import com.tridium.platform.daemon.message.ByteArrayFileTransferElement;
import com.tridium.platform.daemon.message.FileTransferMessage;
import com.tridium.platform.daemon.message.GetFileMessage;
import com.tridium.platform.daemon.message.GetTcpIpMessage;
import com.tridium.platform.daemon.message.SaveTcpIpMessage;
import com.tridium.platform.daemon.message.UpdateTcpIpAdapterMessage;
import com.tridium.platform.daemon.message.UpdateTcpIpHostMessage;

import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;

import javax.baja.file.BIFile;
import javax.baja.file.FilePath;
import javax.baja.naming.SlotPath;
import javax.baja.sys.BFacets;
import javax.baja.sys.BString;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.LocalizableRuntimeException;
import javax.baja.sys.Property;
import javax.baja.sys.SlotCursor;
import javax.baja.util.Lexicon;
import javax.baja.xml.XElem;
import javax.baja.xml.XException;
import javax.baja.xml.XParser;

/**
 * Every member is static and the class holds no state, so each call works only on the settings
 * objects and session passed in.
 */
public class TcpUtil
{
  /**
   * Fills hostSettings from the daemon: the GetTcpIpMessage response is parsed as XML and applied
   * through updateFields, then the hosts file is read into the same object. Exceptions from the
   * session or the XML parser propagate to the caller, and some fields may already be updated when
   * that happens.
   */
  public static void loadFromSession(BTcpIpHostSettings hostSettings, BDaemonSession session)
    throws Exception
  {
    InputStream in = session.getInputStream(new GetTcpIpMessage());
    XElem doc = XParser.make(in).parse();
    
    updateFields(hostSettings, doc);
    
    // The hosts path depends on whether the root "/" is found under the cacheOnly policy. If it is
    // found, "/etc/hosts" is used; otherwise the prefix is "~" on Niagara 4 hosts and "!" on
    // others.
    BIFile file = session.getFileSpace().findFile(new FilePath("/"), BCacheAccessPolicy.cacheOnly);
    FilePath hostsPath;
    if (file == null)
    {
      if (session.getHostProperties().isNiagara4())
      {
        hostsPath = new FilePath("~etc/hosts");
      }
      else
      {
        hostsPath = new FilePath("!etc/hosts");
      }
    }
    else
    {
      hostsPath = new FilePath("/etc/hosts");
    }
    
    in = session.getInputStream(new GetFileMessage(hostsPath, session.getFileSpace())); 
    // A null stream leaves the host file contents already in hostSettings unchanged.
    if (in != null)
    {
      hostSettings.loadHostFileContents(in);
    }
  }
  
  /**
   * Builds the "tcpIpSettings" element that updateFields(BTcpIpHostSettings, XElem) reads, so the
   * two must agree on element and attribute names. Host-level domain, gateway and DNS lists are
   * written only when adapter-level settings are off. Adapters are written in every case.
   */
  public static XElem getHostSettingsXml(BTcpIpHostSettings hostSettings)
  {
    XElem result = new XElem("tcpIpSettings");
    
    boolean hasIpv6Adapter = false;
    
    result.addAttr("hostname", hostSettings.getHostName());
    result.addAttr("isReadonly", String.valueOf(hostSettings.getIsReadonly()));
    result.addAttr("usesAdapterLevelSettings", String.valueOf(hostSettings.getUsesAdapterLevelSettings()));
    
    // The scan stops at the first adapter reporting IPv6 support. If no adapter supports IPv6, the
    // stored IPv6 flags are ignored in the output.
    SlotCursor<Property> c = hostSettings.getAdapters().getProperties();
    while (c.next(BTcpIpAdapterSettings.class))
    {
      BTcpIpAdapterSettings tempSettings = (BTcpIpAdapterSettings)c.get();
      if (tempSettings.getIsIpv6Supported())
      {
        hasIpv6Adapter = true;
        break;
      }
    }
    if (hasIpv6Adapter)
    {
      result.addAttr("niagaraUsesIpv6", String.valueOf(hostSettings.getNiagaraUsesIpv6()));
      result.addAttr("isIPv6Readonly", String.valueOf(hostSettings.getIsIPv6Readonly()));
    }
    else
    {
      // These are the same forced values that updateFields applies when no adapter element reports
      // ipv6Supported, so a round trip stays consistent.
      result.addAttr("niagaraUsesIpv6", "false");
      result.addAttr("isIPv6Readonly", "true");
    }
    
    if (hostSettings.getUsesAdapterLevelSettings() == false)
    {
      result.addAttr("domain", hostSettings.getDomain());
      result.addAttr("defaultGateway", hostSettings.getDefaultGateway());
     
      XElem dnsHosts = new XElem("dnsHosts");
      // The stored maximum is emitted as the "limit" attribute. The IPv6 list below reuses the
      // same getMaxDnsHosts value.
      dnsHosts.addAttr("limit", String.valueOf(hostSettings.getMaxDnsHosts()));
      SlotCursor<Property> c1 = hostSettings.getDnsHosts().getProperties();
      while (c1.next(BString.class))
      {
        XElem temp = new XElem("dnsHost");
        // Entries are written in slot order, and toString of each BString value gives the address
        // text that updateFields later turns back into a slot.
        temp.addAttr("ipAddress", c1.get().toString());
        dnsHosts.addContent(temp);
      }
      result.addContent(dnsHosts);

      if (hasIpv6Adapter)
      {
        result.addAttr("ipv6DefaultGateway", hostSettings.getIpv6DefaultGateway());
        
        XElem ipv6DnsHosts = new XElem("ipv6DnsHosts");
        ipv6DnsHosts.addAttr("limit", String.valueOf(hostSettings.getMaxDnsHosts()));
        SlotCursor<Property> c2 = hostSettings.getIpv6DnsHosts().getProperties();
        while (c2.next(BString.class))
        {
          XElem temp = new XElem("ipv6DnsHost");
          temp.addAttr("ipv6Address", c2.get().toString());
          ipv6DnsHosts.addContent(temp);
        }
        result.addContent(ipv6DnsHosts);
      }

    }
    

    
    // Each adapter gets the host's usesAdapterLevelSettings flag, so gateway, domain and DNS
    // appear either on the host element or on the adapter elements, never on both.
    XElem adapters = new XElem("adapters");
    SlotCursor<Property> c1 = hostSettings.getAdapters().getProperties();
    while (c1.next(BTcpIpAdapterSettings.class))
    {
      adapters.addContent(getAdapterSettingsXml( (BTcpIpAdapterSettings)c1.get(), hostSettings.getUsesAdapterLevelSettings()) ); 
    }
    result.addContent(adapters);
    
    return result;
  }
  
  /**
   * Applies a host "tcpIpSettings" element to hostSettings and its adapters. Order matters:
   * usesAdapterLevelSettings must be set before it is read, and the adapters element is scanned
   * for IPv6 support before the IPv6 flags are chosen.
   */
  public static void updateFields(BTcpIpHostSettings hostSettings, XElem hostElem)
  {
    String hostnameBuf;
    try
    {
      // A get without a default raises XException when the attribute is absent, which is what
      // sends control to the catch below. A blank value such as "  " also becomes "localhost".
      hostnameBuf = hostElem.get("hostname");
      if ( hostnameBuf == null || hostnameBuf.trim().length() == 0 )
      {
        hostnameBuf = "localhost";
      }
    }
    catch(XException e)
    {
      // no "hostname" attribute, fall back to the older "hostName" spelling
      hostnameBuf = hostElem.get("hostName", "localhost");
      if ( hostnameBuf == null || hostnameBuf.trim().length() == 0 )
      {
        hostnameBuf = "localhost";
      }
    }
    hostSettings.setHostName( hostnameBuf );
    hostSettings.setIsReadonly(hostElem.getb("isReadonly", false));
    // An absent flag defaults to true, so host-level gateway, domain and DNS are only read when
    // the XML explicitly says "false".
    hostSettings.setUsesAdapterLevelSettings(hostElem.getb("usesAdapterLevelSettings", true));
    
    boolean hasIpv6Adapter = false;
    
    // The adapters element may be missing, in which case hasIpv6Adapter stays false. The same
    // element is reused for the adapter reconciliation at the end.
    XElem adaptersElem = hostElem.elem("adapters");
    XElem[] adapterElems;
    
    if (adaptersElem != null)
    {
      adapterElems = adaptersElem.elems("adapter");
      for (XElem adapterElem : adapterElems)
      {
        if (adapterElem.getb("ipv6Supported", false))
        {
          hasIpv6Adapter = true;
          break;
        }
      }
    }
    // This mirrors getHostSettingsXml: the XML's IPv6 flags count only when some adapter element
    // has ipv6Supported="true".
    if (hasIpv6Adapter)
    {
      hostSettings.setNiagaraUsesIpv6(hostElem.getb("niagaraUsesIpv6", false));
      hostSettings.setIsIPv6Readonly(hostElem.getb("isIPv6Readonly", true));
    }
    else
    {
      hostSettings.setNiagaraUsesIpv6(false);
      hostSettings.setIsIPv6Readonly(true);
    }
    
    if (hostSettings.getUsesAdapterLevelSettings()== false)
    {
      // Both use get without a default so, as with "hostname", an absent attribute raises
      // XException out of this method after earlier fields are already set.
      hostSettings.setDefaultGateway(hostElem.get("defaultGateway"));
      hostSettings.setDomain(hostElem.get("domain"));
      
      XElem dnsHostsElem = hostElem.elem("dnsHosts");
      // A missing dnsHosts element empties the host DNS list, while an empty one clears it through
      // the removal loop below.
      if (dnsHostsElem == null)
      {
        hostSettings.getDnsHosts().removeAll();
      }
      else
      {
        // The limit falls back to 2 when the attribute is absent.
        hostSettings.setMaxDnsHosts(dnsHostsElem.geti("limit", 2));
        XElem[] dnsHostElems = dnsHostsElem.elems("dnsHost");
        HashSet<String> propNames = new HashSet<String>();
        for (XElem dnsHostElem : dnsHostElems)
        {
          String propName = SlotPath.escape(dnsHostElem.get("ipAddress"));
          propNames.add(propName);
          if (hostSettings.getDnsHosts().getSlot(propName) == null) // don't recreate anything
          {
            // New entries get the same flags and IpHostFE field-editor facet used for every DNS
            // entry created in this class.
            hostSettings.getDnsHosts().add(propName, BString.make(dnsHostElem.get("ipAddress")), 1, BFacets.make("fieldEditor", BString.make("platform:IpHostFE")));
          }
        }
        // The removal loop walks a snapshot array, so removing slots does not disturb the
        // iteration.
        Property[] props = hostSettings.getDnsHosts().getPropertiesArray();
        for (Property prop : props)
        {
          if (propNames.contains(prop.getName()) == false)
          {
            hostSettings.getDnsHosts().remove(prop.getName());
          }
        }
      }
      if (hasIpv6Adapter)
      {
        // The IPv6 gateway defaults to an empty string, unlike the IPv4 gateway, so a missing
        // attribute does not throw here.
        hostSettings.setIpv6DefaultGateway(hostElem.get("ipv6DefaultGateway", ""));
        
        XElem ipv6DnsHostsElem = hostElem.elem("ipv6DnsHosts");
        if (ipv6DnsHostsElem == null)
        {
          hostSettings.getIpv6DnsHosts().removeAll();
        }
        else
        {
          // No limit is read for the IPv6 list; getHostSettingsXml writes the shared
          // getMaxDnsHosts value for it.
          XElem[] ipv6DnsHostElems = ipv6DnsHostsElem.elems("ipv6DnsHost");
          HashSet<String> ipv6PropNames = new HashSet<String>();
          for (XElem ipv6DnsHostElem : ipv6DnsHostElems)
          {
            String propName = SlotPath.escape(ipv6DnsHostElem.get("ipv6Address"));
            ipv6PropNames.add(propName);
            if (hostSettings.getIpv6DnsHosts().getSlot(propName) == null) 
            {
              hostSettings.getIpv6DnsHosts().add(propName, BString.make(ipv6DnsHostElem.get("ipv6Address")), 1, BFacets.make("fieldEditor", BString.make("platform:IpHostFE")));
            }
          }
          Property[] ipv6Props = hostSettings.getIpv6DnsHosts().getPropertiesArray();
          for (Property ipv6Prop : ipv6Props)
          {
            if (ipv6PropNames.contains(ipv6Prop.getName()) == false)
            {
              hostSettings.getIpv6DnsHosts().remove(ipv6Prop.getName());
            }
          }
        }
      }
    }
    
    
    
    // Adapters are keyed by their escaped "id". Existing adapter components are updated in place
    // rather than replaced, and ids no longer in the XML are removed; if the adapters element is
    // absent, every adapter is removed.
    HashSet<String> adapterNames = new HashSet<String>();
    if (adaptersElem == null)
    {
      hostSettings.getAdapters().removeAll();
    }
    else
    {
      adapterElems = adaptersElem.elems("adapter");
      
      for (XElem adapterElem : adapterElems)
      {
        String adapterPropName = SlotPath.escape(adapterElem.get("id"));
        adapterNames.add(adapterPropName);
        // The cast assumes any child found under this name is adapter settings; a new component is
        // added to the tree before its fields are filled.
        BTcpIpAdapterSettings adapter = (BTcpIpAdapterSettings)hostSettings.getAdapters().get(adapterPropName);
        if (adapter == null)
        {
          adapter = new BTcpIpAdapterSettings();                                           
          hostSettings.getAdapters().add(adapterPropName, adapter);
        }
        updateFields(adapter, adapterElem);        
      }
      Property[] props = hostSettings.getAdapters().getPropertiesArray();
      for (Property prop : props)
      {
        if (adapterNames.contains(prop.getName()) == false)
        {
          hostSettings.getAdapters().remove(prop.getName());
        }
      }
    }
  }

  /**
   * Builds one "adapter" element that the adapter overload of updateFields reads back. Optional
   * attributes depend on capability flags: for example, canUseDhcp true with DHCP off gives
   * dhcpEnabled="false" with no dhcpHost or lease attributes.
   */
  public static XElem getAdapterSettingsXml(BTcpIpAdapterSettings adapterSettings, boolean usesAdapterLevelSettings)
  {
    XElem result = new XElem("adapter");
    result.addAttr("id", adapterSettings.getAdapterId());
    result.addAttr("isReadonly", String.valueOf(adapterSettings.getIsAdapterReadonly()));
    result.addAttr("enabled", String.valueOf(adapterSettings.getIsAdapterEnabled()));
    result.addAttr("canDisable", String.valueOf(adapterSettings.getCanDisableAdapter()));
    result.addAttr("desc", adapterSettings.getDescription());
    result.addAttr("macAddress", adapterSettings.getMediaAccessControlAddress());
    result.addAttr("ipAddress", adapterSettings.getIpAddress());
    result.addAttr("subnetMask", adapterSettings.getSubnetMask());
    
    result.addAttr("canUseDhcp", String.valueOf(adapterSettings.getCanUseDhcp()));
    
    // Gateway and domain belong to the adapter only in adapter-level mode; otherwise
    // getHostSettingsXml writes them on the host element.
    if (usesAdapterLevelSettings)
    {
      result.addAttr("defaultGateway", adapterSettings.getDefaultGateway());
      result.addAttr("domain", adapterSettings.getDomain());
    }
     
    result.addAttr("ipv6Supported", String.valueOf(adapterSettings.getIsIpv6Supported()));
    // IPv6 capability attributes appear only for IPv6-capable adapters, and the address, prefix
    // length and gateway appear only when IPv6 is also enabled.
    if (adapterSettings.getIsIpv6Supported())
    {
      result.addAttr("canDisableIpv6", String.valueOf(adapterSettings.getCanDisableIpv6()));
      result.addAttr("ipv6Enabled", String.valueOf(adapterSettings.getIsIpv6Enabled()));
      result.addAttr("canUseIpv6Dhcp", String.valueOf(adapterSettings.getCanUseIpv6Dhcp()));
      if (adapterSettings.getIsIpv6Enabled())
      {
        result.addAttr("ipv6Address", adapterSettings.getIpv6Address());
        result.addAttr("ipv6SubnetPrefixLength", String.valueOf(adapterSettings.getIpv6SubnetPrefixLength()));
        if (usesAdapterLevelSettings)
        {
          result.addAttr("ipv6DefaultGateway", adapterSettings.getIpv6DefaultGateway());
        }
      }
    }
    
    if (adapterSettings.getCanUseDhcp())
    {
      result.addAttr("dhcpEnabled", String.valueOf(adapterSettings.getIsDhcpEnabled()));
      if (adapterSettings.getIsDhcpEnabled())
      {
        result.addAttr("dhcpHost", adapterSettings.getDhcpHost());
        result.addAttr("dhcpLeaseGranted", adapterSettings.getDhcpLeaseGranted());
        result.addAttr("dhcpLeaseExpires", adapterSettings.getDhcpLeaseExpires());
      }
    }
    // IPv6 DHCP attributes need IPv6 enabled as well as the capability. Reading back forces
    // ipv6Enabled to false for adapters without IPv6 support.
    if (adapterSettings.getIsIpv6Enabled() && adapterSettings.getCanUseIpv6Dhcp())
    {
      result.addAttr("ipv6DhcpEnabled", String.valueOf(adapterSettings.getIsIpv6DhcpEnabled()));
      if (adapterSettings.getIsIpv6DhcpEnabled())
      {
        result.addAttr("ipv6DhcpHost", adapterSettings.getIpv6DhcpHost());
        result.addAttr("ipv6DhcpLeaseGranted", adapterSettings.getIpv6DhcpLeaseGranted());
        result.addAttr("ipv6DhcpLeaseExpires", adapterSettings.getIpv6DhcpLeaseExpires());
      }
    }
    
    // Per-adapter DNS lists are written only in adapter-level mode, and the IPv6 list also needs
    // IPv6 enabled. Both carry the adapter's single getMaxDnsHosts limit.
    if (usesAdapterLevelSettings)
    {
      XElem dnsHosts = new XElem("dnsHosts");
      dnsHosts.addAttr("limit", String.valueOf(adapterSettings.getMaxDnsHosts()));
      SlotCursor<Property> c = adapterSettings.getDnsHosts().getProperties();
      while (c.next(BString.class))
      {
        XElem host = new XElem("dnsHost");
        host.addAttr("ipAddress", c.get().toString());
        dnsHosts.addContent(host);
      }
      result.addContent(dnsHosts);
      
      if (adapterSettings.getIsIpv6Enabled())
      {
        XElem ipv6DnsHosts = new XElem("ipv6DnsHosts");
        ipv6DnsHosts.addAttr("limit", String.valueOf(adapterSettings.getMaxDnsHosts()));
        SlotCursor<Property> c1 = adapterSettings.getIpv6DnsHosts().getProperties();
        while (c1.next(BString.class))
        {
          XElem ipv6Host = new XElem("ipv6DnsHost");
          ipv6Host.addAttr("ipv6Address", c1.get().toString());
          ipv6DnsHosts.addContent(ipv6Host);
        }
        result.addContent(ipv6DnsHosts);
      }
    }

    
    return result;
   
  }
  
  /**
   * Applies one "adapter" element to adapterSettings. The "id", "desc", "ipAddress" and
   * "subnetMask" attributes are read with get and no default. Many other attributes are applied
   * only when present, so an absent one keeps the component's current value.
   */
  public static void updateFields(BTcpIpAdapterSettings adapterSettings, XElem adapterElem)
  {
    adapterSettings.setAdapterId(adapterElem.get("id"));
    adapterSettings.setIsAdapterReadonly(adapterElem.getb("isReadonly", false));
    adapterSettings.setIsAdapterEnabled(adapterElem.getb("enabled", true));
    adapterSettings.setCanDisableAdapter(adapterElem.getb("canDisable", false));
    adapterSettings.setDescription(adapterElem.get("desc"));
    // When no MAC address is reported, the text "Unavailable" is stored.
    adapterSettings.setMediaAccessControlAddress(adapterElem.get("macAddress", "Unavailable"));
    adapterSettings.setIpAddress(adapterElem.get("ipAddress"));
    adapterSettings.setSubnetMask(adapterElem.get("subnetMask"));
    boolean canUseDhcp = adapterElem.getb("canUseDhcp", true);
    boolean ipv6Supported = adapterElem.getb("ipv6Supported", false);
    // IPv6 enabled and can-disable are forced to false when the adapter does not report IPv6
    // support. canUseIpv6Dhcp is not gated this way; its effect is limited later by the
    // ipv6Enabled checks.
    boolean ipv6Enabled = ipv6Supported ? adapterElem.getb("ipv6Enabled", false) : false;
    boolean canDisableIpv6 = ipv6Supported ? adapterElem.getb("canDisableIpv6", false) : false;
    boolean canUseIpv6Dhcp = adapterElem.getb("canUseIpv6Dhcp", false);
    adapterSettings.setCanUseDhcp(canUseDhcp);
    
    adapterSettings.setIsIpv6Supported(ipv6Supported);
    adapterSettings.setIsIpv6Enabled(ipv6Enabled);
    adapterSettings.setCanDisableIpv6(canDisableIpv6);
    adapterSettings.setCanUseIpv6Dhcp(canUseIpv6Dhcp);
    
    // Probing with a null default lets a missing domain or gateway keep the current value instead
    // of throwing, since the host-level mode never writes them on adapters.
    if (adapterElem.get("domain", null) != null)
    {
      adapterSettings.setDomain(adapterElem.get("domain"));
    }
    if (adapterElem.get("defaultGateway", null) != null)
    {
      adapterSettings.setDefaultGateway(adapterElem.get("defaultGateway"));    
    }
    
    // IPv6 address, gateway and prefix length are read only while IPv6 is enabled, so disabling
    // IPv6 keeps the old values in the component.
    if (ipv6Enabled)
    {    
      if (adapterElem.get("ipv6Address", null) != null)
      {
        adapterSettings.setIpv6Address(adapterElem.get("ipv6Address"));
      }
      if (adapterElem.get("ipv6DefaultGateway", null) != null)
      {
        adapterSettings.setIpv6DefaultGateway(adapterElem.get("ipv6DefaultGateway"));
      }
      if (adapterElem.get("ipv6SubnetPrefixLength", null) != null)
      {
        adapterSettings.setIpv6SubnetPrefixLength(adapterElem.geti("ipv6SubnetPrefixLength"));
      }
    }

    // DHCP counts as enabled only when the adapter can use it. For example, canUseDhcp="false"
    // with dhcpEnabled="true" stores false.
    adapterSettings.setIsDhcpEnabled( canUseDhcp && adapterElem.getb("dhcpEnabled", false) );
    adapterSettings.setIsIpv6DhcpEnabled( canUseIpv6Dhcp && adapterElem.getb("ipv6DhcpEnabled", false) );
    
    // With DHCP off, host and lease fields are cleared so lease data from an earlier read is not
    // shown.
    if (adapterSettings.getIsDhcpEnabled())
    {
      adapterSettings.setDhcpHost(adapterElem.get("dhcpHost", ""));
      adapterSettings.setDhcpLeaseGranted(adapterElem.get("dhcpLeaseGranted", ""));
      adapterSettings.setDhcpLeaseExpires(adapterElem.get("dhcpLeaseExpires", ""));
    }
    else
    {
      adapterSettings.setDhcpHost("");
      adapterSettings.setDhcpLeaseGranted("");
      adapterSettings.setDhcpLeaseExpires("");
    }
    // IPv6 DHCP fields are set or cleared only while IPv6 is enabled, so they keep their old
    // values when it is off.
    if (ipv6Enabled)
    {
      if (adapterSettings.getIsIpv6DhcpEnabled())
      {
        adapterSettings.setIpv6DhcpHost(adapterElem.get("ipv6DhcpHost", ""));
        adapterSettings.setIpv6DhcpLeaseGranted(adapterElem.get("ipv6DhcpLeaseGranted", ""));
        adapterSettings.setIpv6DhcpLeaseExpires(adapterElem.get("ipv6DhcpLeaseExpires", ""));
      }
      else
      {
        adapterSettings.setIpv6DhcpHost("");
        adapterSettings.setIpv6DhcpLeaseGranted("");
        adapterSettings.setIpv6DhcpLeaseExpires("");
      }
    }


    // Unlike the host overload, a missing dnsHosts element leaves this adapter's list and limit
    // untouched. The reconciliation otherwise follows the same pattern: keyed by escaped address,
    // existing slots kept and absent ones removed.
    XElem dnsHostsElem = adapterElem.elem("dnsHosts");
    
    if (dnsHostsElem != null)
    {
      XElem[] dnsHostElems = dnsHostsElem.elems("dnsHost");
      adapterSettings.setMaxDnsHosts(dnsHostsElem.geti("limit", 2));
      HashSet<String> propNames = new HashSet<String>();
      for (XElem dnsHostElem : dnsHostElems)
      {
        String propName = SlotPath.escape(dnsHostElem.get("ipAddress"));
        propNames.add(propName);
        if (adapterSettings.getDnsHosts().getSlot(propName) == null) // don't recreate anything
        {
          adapterSettings.getDnsHosts().add(propName, BString.make(dnsHostElem.get("ipAddress")), 1, BFacets.make("fieldEditor", BString.make("platform:IpHostFE")));
        }
      }
      Property[] props = adapterSettings.getDnsHosts().getPropertiesArray();
      for (Property prop : props)
      {
        if (propNames.contains(prop.getName()) == false)
        {
          adapterSettings.getDnsHosts().remove(prop.getName());
        }
      }  
    }
    
    // The IPv6 DNS list is reconciled only while IPv6 is enabled, and a missing element again
    // leaves it untouched.
    if (ipv6Enabled)
    {    
      XElem ipv6DnsHostsElem = adapterElem.elem("ipv6DnsHosts");
      if (ipv6DnsHostsElem != null)
      {
        XElem[] ipv6DnsHostElems = ipv6DnsHostsElem.elems("ipv6DnsHost");
        HashSet<String> ipv6PropNames = new HashSet<String>();
        for (XElem ipv6DnsHostElem : ipv6DnsHostElems)
        {
          String propName = SlotPath.escape(ipv6DnsHostElem.get("ipv6Address"));
          ipv6PropNames.add(propName);
          if (adapterSettings.getIpv6DnsHosts().getSlot(propName) == null) 
          {
            adapterSettings.getIpv6DnsHosts().add(propName, BString.make(ipv6DnsHostElem.get("ipv6Address")), 1, BFacets.make("fieldEditor", BString.make("platform:IpHostFE")));
          }
        }
        Property[] ipv6Props = adapterSettings.getIpv6DnsHosts().getPropertiesArray();
        for (Property ipv6Prop : ipv6Props)
        {
          if (ipv6PropNames.contains(ipv6Prop.getName()) == false)
          {
            adapterSettings.getIpv6DnsHosts().remove(ipv6Prop.getName());
          }
        }  
      }
    }
  }
  
  /**
   * Returns a copy of the updated settings whose adapters are renamed to the new adapter
   * names, matching old and new adapters by their IPv4 address.
   */
  public static BTcpIpHostSettings updateAdapterNames(
    BTcpIpHostSettings originalSettingsWithOldAdapterNames,
    BTcpIpHostSettings originalSettingsWithNewAdapterNames,
    BTcpIpHostSettings updatedSettingsWithOldAdapterNames)
    throws Exception
  {
    // In host-level mode the updated settings are returned as they are, not copied.
    if (!updatedSettingsWithOldAdapterNames.getUsesAdapterLevelSettings())
    {
      return updatedSettingsWithOldAdapterNames;
    }
    // Renaming happens on a copy, so the caller's updated settings object is not modified.
    BTcpIpHostSettings result = (BTcpIpHostSettings)updatedSettingsWithOldAdapterNames.newCopy();
    HashMap<String, String> oldAdapterIdsByIpV4Address = new HashMap<String, String>();
    
    SlotCursor<Property> c = originalSettingsWithOldAdapterNames.getAdapters().getProperties();
    while (c.next())
    {
      String oldAdapterId = SlotPath.unescape(c.property().getName());

      // If any old adapter id does not start with '{', the copy is returned with every adapter
      // name unchanged.
      if (oldAdapterId.charAt(0) != '{')
      {
        return result;
      }
      
      BTcpIpAdapterSettings originalSettings = ((BTcpIpAdapterSettings)c.get());
      // put returns the previous id for that address, so two old adapters sharing one IPv4 address
      // abort with the duplicateIpAddress error.
      if (oldAdapterIdsByIpV4Address.put(originalSettings.getIpAddress(), oldAdapterId) != null)
      {        
        throw new LocalizableRuntimeException("platform", "CannotSaveTcpChangesError.duplicateIpAddress", new Object[]{originalSettings.getIpAddress()});
      }
    }
    
    SlotCursor<Property> c1 = originalSettingsWithNewAdapterNames.getAdapters().getProperties();
    while (c1.next())
    {
      String newAdapterId = SlotPath.unescape(c1.property().getName());
      BTcpIpAdapterSettings originalSettings = ((BTcpIpAdapterSettings)c1.get());

      String oldAdapterId = oldAdapterIdsByIpV4Address.get(originalSettings.getIpAddress());
      if (oldAdapterId == null)
      {
        throw new LocalizableRuntimeException("platform", "CannotSaveTcpChangesError.cannotTranslateAdapterAddress", new Object[]{originalSettings.getIpAddress()});
      }
      
      BTcpIpAdapterSettings updatedSettings = (BTcpIpAdapterSettings) result.getAdapters().get(SlotPath.escape(oldAdapterId));
      result.getAdapters().rename(updatedSettings.getPropertyInParent(), SlotPath.escape(newAdapterId));
      updatedSettings.setAdapterId(newAdapterId);
      
      // Dropping each matched address means a second new adapter with the same IPv4 address fails
      // the lookup, and any leftover entries mark old adapters with no new counterpart.
      oldAdapterIdsByIpV4Address.remove(originalSettings.getIpAddress());
    }
    if (oldAdapterIdsByIpV4Address.size() > 0)
    {
      // Only one leftover address is reported, taken from the map's iteration order.
      throw new LocalizableRuntimeException("platform", "CannotSaveTcpChangesError.cannotTranslateAdapterAddress", new Object[]{oldAdapterIdsByIpV4Address.keySet().iterator().next()});
    }
    return result;
  }
  
  /**
   * Reloads the current adapter settings from the session and renames the adapters
   * of the updated settings to the reloaded adapter names.
   */
  public static BTcpIpHostSettings updateAdapterNames(
    BTcpIpHostSettings originalSettingsWithOldAdapterNames,
    BDaemonSession session,
    BTcpIpHostSettings updatedSettingsWithOldAdapterNames)
    throws Exception
  {
    // The same host-level shortcut applies before anything is loaded, so no session request is
    // made in that mode.
    if (!updatedSettingsWithOldAdapterNames.getUsesAdapterLevelSettings())
    {
      return updatedSettingsWithOldAdapterNames;
    }
    // A fresh settings object is filled from the session, and its adapter slot names are taken as
    // the new names.
    BTcpIpHostSettings originalSettingsWithNewAdapterNames = new BTcpIpHostSettings();
    loadFromSession(originalSettingsWithNewAdapterNames, session);
    return updateAdapterNames(originalSettingsWithOldAdapterNames,
                              originalSettingsWithNewAdapterNames,
                              updatedSettingsWithOldAdapterNames);
  }
  
  /**
   * Sends hostSettings to the daemon. Null or read-only settings are skipped without sending
   * anything. Validation runs before any message, so a rejected configuration changes nothing on
   * the host. Messages go in this order: host, then each writable adapter, then the save request,
   * then the hosts file.
   */
  public static void saveToSession(BTcpIpHostSettings hostSettings, BDaemonSession session, boolean saveHosts)
    throws Exception
  {
    if (hostSettings == null) 
    {
      return;
    }
    if (hostSettings.getIsReadonly())
    {
      return;
    }
    
    BHostProperties props = session.getHostProperties();
    
    // check hostname
    if ( props.getOsName().startsWith("win") && hostSettings.getHostName().length() > 15 )
    {
      throw new BajaRuntimeException(Lexicon.make("platform").getText("TcpIpHostSettings.invalidHostName"));
    }
    
    // on QNX, allow at most one enabled adapter using DHCP and one using IPv6 DHCP
    if (props.getOsName().startsWith("qnx-jace") || props.getOsName().startsWith("tridium-qnx7"))
    {
      // Only enabled adapters count. For example, two enabled adapters with DHCP on give dhcpCount
      // 2 and the save is refused. IPv6 DHCP counts only when IPv6 is also enabled.
      int dhcpCount = 0;
      int autoIpv6Count = 0;
      
      SlotCursor<Property> c = hostSettings.getAdapters().getProperties();
      while (c.next(BTcpIpAdapterSettings.class))
      {
        BTcpIpAdapterSettings adapter = (BTcpIpAdapterSettings)c.get();
        
        if ( adapter.getIsAdapterEnabled() && adapter.getIsDhcpEnabled() )
        {
          dhcpCount++;
        }
        if (adapter.getIsAdapterEnabled() && adapter.getIsIpv6Enabled() && adapter.getIsIpv6DhcpEnabled())
        {
          autoIpv6Count++;
        }
      }
      if (dhcpCount > 1)
      {
        throw new BajaRuntimeException(Lexicon.make("platform").getText("TcpIpHostSettings.multipleDhcpAdapters"));
      }
      if (autoIpv6Count > 1)
      {
        throw new BajaRuntimeException(Lexicon.make("platform").getText("TcpIpHostSettings.multipleAutoIPv6Adapters"));
      }
    }
    
    session.sendMessage(new UpdateTcpIpHostMessage(hostSettings));
    
    // loadSlots is called on the adapters container before iterating. This cursor is not filtered
    // by class, so every child is cast to adapter settings.
    SlotCursor<Property> c = hostSettings.getAdapters().loadSlots().getProperties();
    while (c.next())
    {
      BTcpIpAdapterSettings adapter = (BTcpIpAdapterSettings)c.get();
      if (adapter.getIsAdapterReadonly() == false)
      {
        session.sendMessage(new UpdateTcpIpAdapterMessage(adapter));
      }
    }
    
    // SaveTcpIpMessage is sent only to Niagara 4 hosts and only after all updates have been sent.
    if (session.getHostProperties().isNiagara4())
    {
      session.sendMessage(new SaveTcpIpMessage());
    }
    
    if (saveHosts)
    {
      // Unlike loadFromSession, the path choice here has no "!" branch: "~etc/hosts" is used
      // whenever the root is not found, whatever the host type.
      BIFile file = session.getFileSpace().findFile(new FilePath("/"), BCacheAccessPolicy.cacheOnly);
      FilePath hostsPath;
      if (file == null)
      {
        hostsPath = new FilePath("~etc/hosts");
      }
      else
      {
        hostsPath = new FilePath("/etc/hosts");
      }
      
      FileTransferMessage msg = new FileTransferMessage(session.getFileSpace());
      // getBytes() with no argument encodes the host file text in the JVM's default charset.
      msg.addElement(new ByteArrayFileTransferElement(hostsPath, hostSettings.getHostFileContents().getBytes(), session.getFileSpace()));
      DaemonFileUtil.transfer(session, msg, null);   
    }
    
    
  }
}
