/*
 * Declares handlers that take a processing model, security model, context engine ID and name, and
 * a PDU, plus either a response size limit and state reference or a status code and send handle;
 * both return without acting.
 */
package com.tridium.nSnmp.version3.dispatcher;

import com.tridium.nSnmp.messages.SnmpPDU;
import com.tridium.nSnmp.version3.messageProcessingModel.BSnmpMessageProcessingModel;
import com.tridium.nSnmp.version3.securityModel.BSnmpUserSecurityModel;

public class BSnmpPDUDispatcher
{
    public void processPDU(BSnmpMessageProcessingModel messageProcessingModel,BSnmpUserSecurityModel securityModel,String contextEngineID,String contextName,SnmpPDU pdu,int maxSizeResponseScopedPDU,String stateReference)
    {
        
    } 
 
    public void processResponsePDU(BSnmpMessageProcessingModel messageProcessingModel,BSnmpUserSecurityModel securityModel,String contextEngineID,String contextName,SnmpPDU pdu,int statusInformation,String sendPduHandle)
    {
        
    }
}
