/*
 * Passes SNMPv3 messages to the network object it was built with, either waiting for a reply
 * message or sending without waiting.
 */
package com.tridium.nSnmp.version3.dispatcher;

import com.tridium.nSnmp.BSnmpNetwork;
import com.tridium.nSnmp.version3.dto.SnmpV3Message;

public class  BSnmpTransportMapping
{
    private BSnmpNetwork snmpNet = null;
    
    public BSnmpTransportMapping(BSnmpNetwork snmpNet)
    {
        this.snmpNet = snmpNet;
    }

    public BSnmpNetwork getSnmpNet()
    {
        return snmpNet;
    }

    // sending
    SnmpV3Message sendSyncMessageByUDP(SnmpV3Message message) throws Exception
    {
    	// A reply of another type makes this cast throw, which sendSNMPMessage catches, returning
    	// null.
    	return (SnmpV3Message)snmpNet.sendSyncMessage(message);
    }
    
    void sendAsyncMessageByUDP(SnmpV3Message message) throws Exception
    {
    	snmpNet.sendAsyncMessage(message);
    }
}
