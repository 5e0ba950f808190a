/*
 * Declares the SNMP message processing steps: preparing an outgoing request, checking and
 * unpacking a received message, and building a response to it. Implementations are chosen per SNMP
 * version. The version 3 implementation changes the message it is given and returns that same
 * message.
 */
package com.tridium.nSnmp.version3.messageProcessingModel;

import com.tridium.nSnmp.messages.SnmpPDU;
import com.tridium.nSnmp.version3.dto.BSnmpMessageProcessingModelOutput;
import com.tridium.nSnmp.version3.dto.SnmpV3Message;
import com.tridium.nSnmp.version3.securityModel.BSnmpUserSecurityModel;
import com.tridium.nSnmp.version3.securityModel.usm.USMException;
import com.tridium.ndriver.datatypes.BIpAddress;

public interface BSnmpMessageProcessingModel
{
  public SnmpV3Message prepareOutgoingMessage(SnmpV3Message pdu)
    throws USMException;

  public BSnmpMessageProcessingModelOutput prepareResponseMessage(BSnmpUserSecurityModel securityModel,
                                        String contextEngineID, String contextName,
                                        SnmpV3Message pdu,
                                        int maxSizeResponseScopedPDU,
                                        String stateReference,
                                        String statusInformation);

   /**
    * Checks security on a received message and returns it ready for handling, or throws
    * USMException when security processing fails.
    */
   public SnmpV3Message prepareDataElement(
                                        SnmpV3Message incomingMessage1)
                                        throws USMException;

  /**
   * Fills the response from the fields of the received message, so the reply is addressed back to
   * its sender.
   */
  public SnmpV3Message prepareResponseMessage(SnmpV3Message receivedMessage,
  SnmpV3Message respPdu);

   public SnmpPDU prepareDataElement(String transportDomain, String transportAddress,
                                        SnmpV3Message incomingMessage,
                                        BIpAddress destAddr);


}
