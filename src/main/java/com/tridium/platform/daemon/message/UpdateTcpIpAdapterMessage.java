/*
 * Builds the GET query string that asks the platform daemon to update one TCP/IP adapter, using
 * the values the BTcpIpAdapterSettings holds at construction time. The constructor appends
 * parameters in fixed groups. First come the identity and enable flags, then the IPv6 flags the
 * adapter supports. Static IPv4 addressing follows only when DHCP is off, and static IPv6
 * addressing only when IPv6 is on without DHCP. getMessageString returns the built text, and
 * XmlResponseMessage parses the reply.
 */
package com.tridium.platform.daemon.message;

import com.tridium.net.HttpUtil;
import com.tridium.platform.tcpip.BTcpIpAdapterSettings;

import javax.baja.sys.Property;
import javax.baja.sys.SlotCursor;

public class UpdateTcpIpAdapterMessage extends XmlResponseMessage {
	
	public UpdateTcpIpAdapterMessage(BTcpIpAdapterSettings adapterSettings) {
		
		// main data
		path.append("tcpip?update=true");
		// The adapter id is URL-encoded so that reserved characters in it cannot split or corrupt
		// the query.
		path.append("&adapterId=").append(HttpUtil.encodeUrl(adapterSettings.getAdapterId()));
		path.append("&enabled=").append(String.valueOf(adapterSettings.getIsAdapterEnabled()));
		// When the adapter cannot use DHCP, the dhcpEnabled parameter is left out entirely rather
		// than sent as false.
		if (adapterSettings.getCanUseDhcp()) {
			path.append("&dhcpEnabled=").append(String.valueOf(adapterSettings.getIsDhcpEnabled()));
		}
		
		// ipv6 data
    	if (adapterSettings.getIsIpv6Supported()) {
    		if (adapterSettings.getCanDisableIpv6()) {
    			path.append("&ipv6Enabled=").append(String.valueOf(adapterSettings.getIsIpv6Enabled()));
    		}
    		if (adapterSettings.getCanUseIpv6Dhcp()) {
    			// This is sent as true only when IPv6 itself is also enabled; for example, IPv6
    			// off with the DHCP flag set sends ipv6DhcpEnabled=false.
    			path.append("&ipv6DhcpEnabled=").append(String.valueOf(adapterSettings.getIsIpv6Enabled() && adapterSettings.getIsIpv6DhcpEnabled()));
    		}
    	}
		
		// slot-level data
		if (!adapterSettings.getIsDhcpEnabled()) {
			// Static address and mask are sent only when IPv4 DHCP is off.
			path.append("&ipAddress=").append(HttpUtil.encodeUrl(adapterSettings.getIpAddress()));
			path.append("&subnetMask=").append(HttpUtil.encodeUrl(adapterSettings.getSubnetMask()));
			
    		// Gateway, domain and DNS servers go with the adapter only when settings are kept per
    		// adapter.
    		if (adapterSettings.getUsesAdapterLevelSettings()) {
    			
    			path.append("&defaultGateway=").append(HttpUtil.encodeUrl(adapterSettings.getDefaultGateway()));
    			path.append("&domain=").append(HttpUtil.encodeUrl(adapterSettings.getDomain()));
    			
    			StringBuilder hostsString = new StringBuilder();
    			SlotCursor<Property> c = adapterSettings.getDnsHosts().loadSlots().getProperties();
    			while (c.next()) {
    				// The separator is appended already encoded and never goes through encodeUrl.
    				// Hosts a and b give dnsHosts=a%2Cb, and no hosts gives an empty dnsHosts=.
    				if (hostsString.length() > 0) hostsString.append("%2C"); // comma for in-between separator
    				hostsString.append(HttpUtil.encodeUrl(c.get().toString()));
    			}
    			path.append("&dnsHosts=").append(hostsString.toString());
    		}
		}
		
		// ipv6 data
		if (adapterSettings.getIsIpv6Enabled() && !adapterSettings.getIsIpv6DhcpEnabled()) {
			// The IPv6 static block depends only on the IPv6 flags, independent of the IPv4 DHCP
			// branch above.
			path.append("&ipv6Address=").append(HttpUtil.encodeUrl(adapterSettings.getIpv6Address()));
			// The prefix length is a number, so it is appended without encoding.
			path.append("&ipv6SubnetPrefixLength=").append(String.valueOf(adapterSettings.getIpv6SubnetPrefixLength()));
			
    		if (adapterSettings.getUsesAdapterLevelSettings()) {
    			path.append("&ipv6DefaultGateway=").append(HttpUtil.encodeUrl(adapterSettings.getIpv6DefaultGateway()));
    			
    			StringBuilder ipv6HostsString = new StringBuilder();
    			SlotCursor<Property> c = adapterSettings.getIpv6DnsHosts().loadSlots().getProperties();
    			while (c.next()) {
    				if (ipv6HostsString.length() > 0) ipv6HostsString.append("%2C"); // comma for in-between separator
    				ipv6HostsString.append(HttpUtil.encodeUrl(c.get().toString()));
    			}
    			path.append("&ipv6DnsHosts=").append(ipv6HostsString.toString());
    		}
		}
	}
	
	public String getMessageString 		  () { return path.toString(); }
	public boolean isStateChangeMessage    () { return true; }
	
	/**
	 * Field initializers run before the constructor body, so path already exists when the
	 * constructor appends to it.
	 */
	private StringBuffer path = new StringBuffer();
}
