/*
 * Gives each BSnmpNetwork one shared communicator, created on first request and kept in a static
 * map, for sending SNMPv3 traffic on that network. Each send fetches the version 3 processing
 * model and builds a fresh dispatcher bound to the network. Outgoing requests go through discovery
 * and then the real request, while received requests are answered through a listener.
 */
package com.tridium.nSnmp.version3;

import com.tridium.nSnmp.BSnmpNetwork;
import com.tridium.nSnmp.comm.SnmpListener;
import com.tridium.nSnmp.version3.dispatcher.BSnmpDispatcher;
import com.tridium.nSnmp.version3.dto.SnmpV3Message;
import com.tridium.nSnmp.version3.messageProcessingModel.BSnmpMessageProcessingModel;
import com.tridium.nSnmp.version3.messageProcessingModel.BSnmpMessageProcessingModelFactory;

import java.util.HashMap;
import java.util.Map;

public class BSnmpV3Communicator
{

    private BSnmpNetwork snmpNetwork = null;
    
    private BSnmpV3Communicator(BSnmpNetwork snmpNet) {
    	snmpNetwork = snmpNet;
    }
    
    /**
     * Keyed by network; the lookup below adds entries, and nothing in this class removes them.
     */
    private static Map<BSnmpNetwork,BSnmpV3Communicator> mapBSnmpV3Communicator = new HashMap<BSnmpNetwork,BSnmpV3Communicator>();
    
    public static BSnmpV3Communicator getBSnmpV3CommunicatorInstance(BSnmpNetwork snmpNetwork) {
    	BSnmpV3Communicator communicator = mapBSnmpV3Communicator.get(snmpNetwork);
    	if (communicator == null) {
    		communicator = new BSnmpV3Communicator(snmpNetwork);
    		mapBSnmpV3Communicator.put(snmpNetwork,communicator);
    	}
    	return communicator;
    }
    
    public SnmpV3Message sendMessage(SnmpV3Message msg) throws Exception
    {
    	SnmpV3Message responseMessage = null;
    	BSnmpMessageProcessingModel messageProcessingModel = BSnmpMessageProcessingModelFactory.getBSnmpMessageProcessingModelInstance(3);
        BSnmpDispatcher dispatcher = BSnmpDispatcher.getBSnmpDispatcherInstance(messageProcessingModel,snmpNetwork);
        
        // Returns null rather than throwing when discovery or the send fails, because the
        // dispatcher catches those exceptions; msg itself is rewritten with the discovered engine
        // values.
        responseMessage = dispatcher.sendPDU(msg); 
        
        
    	return responseMessage;
    }
   
    public void sendResponseMessage(SnmpV3Message msg,SnmpListener listener)
    {
        BSnmpMessageProcessingModel messageProcessingModel = BSnmpMessageProcessingModelFactory.getBSnmpMessageProcessingModelInstance(3); 
        BSnmpDispatcher dispatcher = BSnmpDispatcher.getBSnmpDispatcherInstance(messageProcessingModel,snmpNetwork);
        
        dispatcher.listenAndRespondSNMPMessage(msg,listener);
    }
    
}
