package com.tridium.platform.daemon.message;

import com.tridium.net.HttpUtil;
import com.tridium.platform.tcpip.BTcpIpAdapterSettings;
import com.tridium.platform.tcpip.BTcpIpHostSettings;

import javax.baja.sys.Property;
import javax.baja.sys.SlotCursor;

/**
 * Builds the query path for a host-wide TCP/IP update: hostname, the IPv6 preference and, in
 * host-level mode, gateway and DNS.
 */
public class UpdateTcpIpHostMessage extends XmlResponseMessage {
	
	public UpdateTcpIpHostMessage(BTcpIpHostSettings tcpipSettings) {
		
		// main data
		path.append("tcpip?update=true");
    	path.append("&hostname=").append(HttpUtil.encodeUrl(tcpipSettings.getHostName()));
		
		// ipv6 data is easier to load up if we test if an IPv6-enabled adapter exists first
    	boolean hasIpv6Adapter = false;
    	SlotCursor<Property> c = tcpipSettings.getAdapters().getProperties();
    	while (c.next(BTcpIpAdapterSettings.class)) {
    		BTcpIpAdapterSettings temp = (BTcpIpAdapterSettings)c.get();
    		if (temp.getIsIpv6Supported()) {
    			hasIpv6Adapter = true; // we have one, no need to keep looking
    			break;
    		}
    	}
    	// Without at least one IPv6-capable adapter, false is sent whatever the stored preference
    	// says.
    	if (hasIpv6Adapter) { // only send niagara uses ipv6 if we saw a supportive adapterSettings
    		path.append("&niagaraUsesIpv6=").append(tcpipSettings.getNiagaraUsesIpv6());
    	} else {
    		path.append("&niagaraUsesIpv6=false");
    	}
    	
    	// slot-level data
		if (!tcpipSettings.getUsesAdapterLevelSettings()) {
			
			// ipv4 data
			path.append("&domain=").append(HttpUtil.encodeUrl(tcpipSettings.getDomain()));
			path.append("&defaultGateway=").append(HttpUtil.encodeUrl(tcpipSettings.getDefaultGateway()));
			StringBuilder hostsString = new StringBuilder();
			SlotCursor<Property> c1 = tcpipSettings.getDnsHosts().loadSlots().getProperties();
			while (c1.next()) {
				if (hostsString.length() > 0) hostsString.append("%2C"); // comma for in-between separator
				hostsString.append(HttpUtil.encodeUrl(c1.get().toString()));
			}
			path.append("&dnsHosts=").append(hostsString.toString());
			
			// only send ipv6 data for settings if we saw an supporting adapter
			if (hasIpv6Adapter) {
				// ipv6 data
				path.append("&ipv6DefaultGateway=").append(HttpUtil.encodeUrl(tcpipSettings.getIpv6DefaultGateway()));
				StringBuilder ipv6HostsString = new StringBuilder();
				SlotCursor<Property> c2 = tcpipSettings.getIpv6DnsHosts().loadSlots().getProperties();
				while (c2.next()) {
					if (ipv6HostsString.length() > 0) ipv6HostsString.append("%2C"); // comma for in-between separator
					ipv6HostsString.append(HttpUtil.encodeUrl(c2.get().toString()));
				}
				path.append("&ipv6DnsHosts=").append(ipv6HostsString.toString());
			} else {
				// Keys are still sent, with empty values, when no adapter supports IPv6.
				path.append("&ipv6DefaultGateway="); // sending blank since we don't support it
				path.append("&ipv6DnsHosts="); // sending blank since we don't support it
			}
		}
	}
	
	public String getMessageString 		  () { return path.toString(); }
	public boolean isStateChangeMessage    () { return true; }
	
	private StringBuffer path = new StringBuffer();
}
