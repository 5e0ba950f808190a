package com.tridium.nSnmp.version3.dispatcher;

import com.tridium.nSnmp.BSnmpNetwork;
import com.tridium.nSnmp.comm.SnmpListener;
import com.tridium.nSnmp.messages.SnmpPDU;
import com.tridium.nSnmp.snmptypes.SnmpVarBind;
import com.tridium.nSnmp.version3.dto.SnmpV3Message;
import com.tridium.nSnmp.version3.messageProcessingModel.BSnmpMessageProcessingModel;
import com.tridium.nSnmp.version3.securityModel.usm.USMException;
import com.tridium.ndriver.datatypes.BIpAddress;

import java.security.SecureRandom;
import java.util.Vector;

/**
 * Carries out SNMPv3 sends: a discovery round trip before each request, and report or response
 * sending for incoming requests.
 */
public class BSnmpDispatcher
{
    private BSnmpMessageProcessingModel messageProcessingModel = null;
    private BSnmpTransportMapping transportMapping = null;
    public static final int MAX_MESSAGE_ID = Integer.MAX_VALUE;
    
    private BSnmpDispatcher(BSnmpMessageProcessingModel messageProcessingModel,BSnmpNetwork snmpNet)
    {
        this.messageProcessingModel = messageProcessingModel;
        transportMapping = new BSnmpTransportMapping(snmpNet);
    }
    
    public static BSnmpDispatcher getBSnmpDispatcherInstance(BSnmpMessageProcessingModel messageProcessingModel,BSnmpNetwork snmpNet)
    {
        // Not cached: every call creates a new dispatcher and a new transport mapping.
        return new BSnmpDispatcher(messageProcessingModel,snmpNet);
    }
    
    /**
     * Returns null if sendSNMPMessage failed and prepareDataElement accepts a null message;
     * address and context values go only to that call.
     */
    public SnmpPDU sendPDU(BIpAddress address,String contextEngineID,String contextName, SnmpV3Message message,boolean expectedResponse) throws Exception
    {
        // Passing false routes through discovery, so every request costs two synchronous round
        // trips.
        SnmpV3Message returnedMessage = sendSNMPMessage(message,false);

        return messageProcessingModel.prepareDataElement(contextEngineID, contextName, returnedMessage, address);
    }
    
    public SnmpV3Message sendPDU(SnmpV3Message message) throws Exception
    {
        return sendSNMPMessage(message,false);
    }    
    
    public void returnResponsePDU(SnmpV3Message receivedMessage, SnmpV3Message responseMessage) 
    {
    	//Pass responseMessage to MessageProcessing model for further formatting and handling.
        messageProcessingModel.prepareResponseMessage(receivedMessage,responseMessage);
        
        //Sending Response message as a sendAsync
        sendSNMPMessage(responseMessage, true);
      
        
    } 
    
    
    /**
     * Always reports false; no registration is kept.
     */
    public boolean registerContextEngineID(String contextEngineID,String pduType)
    {
        boolean status = false;
        
         return status;      
    } 
    
    /**
     * Always reports false; nothing is removed.
     */
    public boolean unRegisterContextEngineID(String contextEngineID,String pduType)
    {
        boolean status = false;
        
         return status;      
    }
     
    public void listenAndRespondSNMPMessage(SnmpV3Message receivedMessage,SnmpListener listener) 
    {
    	// isResponseToRequest() currently always answers true
    	if (isResponseToRequest())
            try 
            {
            	// Pass incoming message to messageProcessingModel to process the incoming PDU
                SnmpV3Message preparedRequest = messageProcessingModel.prepareDataElement(receivedMessage);                
                
                // Pass the request message to SnmpListener to process response
                SnmpV3Message returnedMessage = (SnmpV3Message)listener.prepareResponse(preparedRequest, 2);
                
                
                // Pass response back so the message processing model prepares it before it is sent
                returnResponsePDU(receivedMessage,returnedMessage);
            } 
            catch (USMException e) 
            {
				// Only USMException is caught here; other runtime failures from the listener or
				// model propagate to the caller.
				e.printStackTrace();
			}

    } 
    
    private SnmpV3Message sendSNMPMessage(SnmpV3Message message, boolean isResponseToRequest)
    {
        
       SnmpV3Message returnedMessage = null;
  
       try{
           //check if the message is response to request. This method is called by the sendPDU methods and by
           // returnResponsePDU method.
           if (isResponseToRequest){
        	   
        	   // Empty or missing bindings, or a reply to the discovery user "initial", turn the
        	   // answer into a report instead of a response.
        	   if (message.getVariableBindings() == null || message.getVariableBindings().size() == 0 || "initial".equals(message.getUserSecurityName())){
        		   // 168 (0xA8) is the SNMP report PDU type
        		   message.setCommand(168);
        	   }
        	   transportMapping.sendAsyncMessageByUDP(message);
           }
           // If the message is a fresh request then the system sends a discovery message to get the authoritative Engine ID and other attributes of the target SNMP 
           // V3 capable target
           else{

               // Random id in 0 to Integer.MAX_VALUE - 1 for the discovery probe, so it is never
               // negative.
               int currentMsgID =  new SecureRandom().nextInt(Integer.MAX_VALUE);
               String userName = message.getUserSecurityName();
               Vector<SnmpVarBind> vctSnmpVarBinds = message.getVariableBindings();
               byte msgFlag = message.getMsgFlag(); 
               // Low two flag bits hold the security level (auth and priv) and are kept before the
               // flags are cleared for discovery.
               int securityLevel = (msgFlag & 0x00000003);
               
               // The caller's message object is reused for discovery, so every field changed here
               // must be restored before the real send.
               message.setMsgID(currentMsgID);
               message.setReqid(currentMsgID);
               message.setDiscoveryMode(true);
               message.setUserSecurityName("initial");
               // Discovery goes without authentication or privacy and with no bindings, under the
               // user "initial".
               message.setMsgFlag((byte)0);
               message.setVariableBindings(new Vector<>());
               
               // Returned message from discovery process
               try {
                   returnedMessage = transportMapping.sendSyncMessageByUDP(message);
               } finally {
                   // Cleared right after the probe so the real send is not treated as discovery.
                   message.setDiscoveryMode(false);
                   message.setUserSecurityName(userName);
                   message.setMsgFlag(msgFlag);
                   message.setVariableBindings(vctSnmpVarBinds);
               }
               
               // Throws a NullPointerException if the probe got no reply; the catch below turns it
               // into a null result.
               byte[] msgAuthoritativeEngineID = returnedMessage.getMsgAuthoritativeEngineID();
               int msgAuthoritativeEngineBoots = returnedMessage.getMsgAuthoritativeEngineBoots();
               int msgAuthoritativeEngineTime = returnedMessage.getMsgAuthoritativeEngineTime();
               int requestId = returnedMessage.getReqid();
               // Set the outgoing message attributes
               //Reusing reqid value from the returned message to compute and keep the same value for outgoing message.
               message.setMsgID(requestId -1);
               message.setReqid(requestId -1);
               // Set the SecurityLevel to actual message Security Level used
               message.setSecurityLevel(securityLevel);
               message.setMsgAuthoritativeEngineID(msgAuthoritativeEngineID);
               message.setMsgAuthoritativeEngineBoots(msgAuthoritativeEngineBoots);
               message.setMsgAuthoritativeEngineTime(msgAuthoritativeEngineTime); 
               // With no context id set, the authoritative engine id learned by discovery is used
               // as the context.
               if (message.getContextId() == null || message.getContextId().length == 0){
        		   message.setContextId(msgAuthoritativeEngineID);	
               }
            
               // Must run after engine id, boots and time are set, because security processing
               // depends on them.
               messageProcessingModel.prepareOutgoingMessage(message);

               // Send message after Message processing model associates the security model.
               returnedMessage = transportMapping.sendSyncMessageByUDP(message);
           }
       }
       catch (Exception e)
       {
       	   // Any failure in either branch is printed and reported to the caller as a null return.
       	   e.printStackTrace();
       	   returnedMessage = null;
       }
    		   
        return returnedMessage;
    }
    
    /**
     * Hard-wired to true, so listenAndRespondSNMPMessage always processes the received message.
     */
    private boolean isResponseToRequest()
    {
        boolean isResponse = true;
        return isResponse;
    }
    
}
