/*
 * Builds and checks SNMPv3 message headers before the user-based security layer signs, encrypts or
 * verifies them. prepareOutgoingMessage gives a request its message ID, flag byte and security
 * model number, then hands it to the shared BUsmSecurity instance. The two-message
 * prepareResponseMessage copies addressing from the received message onto the reply and has the
 * same instance sign it. The single-message prepareDataElement checks the model number, takes the
 * engine ID from the user table and asks BUsmSecurity to verify the message. The message ID
 * counter is the only per-instance state, and it is advanced under the instance lock.
 */
package com.tridium.nSnmp.version3.messageProcessingModel;

import com.tridium.nSnmp.version3.dto.BSnmpMessageProcessingModelOutput;
import com.tridium.nSnmp.version3.dto.SnmpV3Message;
import com.tridium.nSnmp.version3.securityModel.BSnmpUserSecurityModel;
import com.tridium.nSnmp.version3.securityModel.usm.BUsmSecurity;
import com.tridium.nSnmp.version3.securityModel.usm.USMException;
import com.tridium.nSnmp.version3.securityModel.usmUser.BUsmUser;
import com.tridium.nSnmp.version3.securityModel.usmUser.BUsmUserTable;
import com.tridium.ndriver.datatypes.BIpAddress;

import java.security.SecureRandom;
import java.util.logging.Logger;

/**
 * this class is providing the Message Handling Model functionality of snmp v3
 */
public class BSnmpMessageProcessingModel_V3 implements BSnmpMessageProcessingModel
{
  public static final int SNMP_VERSION = 3;

  private static final int MPv3_REPORTABLE_FLAG = 0x04;

  public static final int MAX_MESSAGE_ID = Integer.MAX_VALUE;

  /**
   * Seeded from SecureRandom, so the first ID can be anything from 0 to Integer.MAX_VALUE - 1.
   */
  private int currentMsgID = new SecureRandom().nextInt(Integer.MAX_VALUE);

  BUsmSecurity usmSecurity = BUsmSecurity.getUsmSecurityInstance();

  /**
   * prepareOutgoingMessage writes this number into the message, and prepareDataElement rejects any
   * other value.
   */
  private static final int USM_SECURITY_MODEL = 3;

  public SnmpV3Message prepareOutgoingMessage(SnmpV3Message outgoingMessage)
      throws USMException
  { 

    int msgFlag = -1;
      
    String  userSecurityName              = outgoingMessage.getUserSecurityName();    
    if (userSecurityName == null || "".equals(userSecurityName))
    {     
      throw new RuntimeException("Security User should not be null");
    }
    
    byte[] securityEngineId = outgoingMessage.getMsgAuthoritativeEngineID();
    if (securityEngineId.length == 0)
    {
      throw new USMException("Engine Id should not be null");
    }
                                                         
    // An empty or missing context ID defaults to the authoritative engine ID.
    if (outgoingMessage.getContextId() == null || outgoingMessage.getContextId().length == 0)
    {
      outgoingMessage.setContextId(securityEngineId);
    }

    // The low two bits carry the security level, and confirmed PDUs also set the reportable bit
    // 0x04; for example, level 3 on a confirmed PDU gives flag 0x07.
    msgFlag = outgoingMessage.getSecurityLevel();

    if (outgoingMessage.isConfirmedPdu())
    {
      msgFlag |= MPv3_REPORTABLE_FLAG;
    }

    int msgID = getNextMessageID();
    outgoingMessage.setMsgID(msgID);
    outgoingMessage.setMsgFlag((byte)msgFlag);
    outgoingMessage.setMsgSecurityModel(USM_SECURITY_MODEL);
    
    // The USM pass reads the flag byte and engine ID set above, so it must come after them.
    usmSecurity.generateRequestMsg(outgoingMessage);

    return outgoingMessage;
  }

  /**
   * Returns the counter and then increments it, restarting at 1 once it reaches Integer.MAX_VALUE.
   * So a counter at MAX_VALUE - 1 returns MAX_VALUE - 1, and the next call returns 1. The lock
   * keeps two callers from getting the same ID.
   */
  public synchronized int getNextMessageID()
  {
    if (currentMsgID >= Integer.MAX_VALUE)
    {
        currentMsgID = 1;
    }

    return currentMsgID++;
  }
  
  /**
   * The engine ID comes from the user table entry, stored as hex, not from the message; an unknown
   * name throws USMException.
   */
  private byte[] getsecurityEngineId( String userSecurityName)
  throws USMException
  {
    BUsmUserTable usmUserTable = BUsmUserTable.getUsmUserTable();
    BUsmUser  user    = usmUserTable.getUser(userSecurityName);
    if (user == null)
    {
      throw new USMException("Unknown user in USM user Table" + userSecurityName);
    }
    return hexStringToByteArray(user.getEngineID());
  }
  
  /**
   * Each pair of hex digits becomes one byte, so "0A1B" gives {0x0A, 0x1B}. A trailing odd digit
   * is dropped, and a non-hex pair throws NumberFormatException.
   */
  private byte[] hexStringToByteArray(String s) 
  {
    byte[] b = new byte[s.length() / 2];
    for (int i = 0; i < b.length; i++) {
      int index = i * 2;
      int v = Integer.parseInt(s.substring(index, index + 2), 16);
      b[i] = (byte) v;
    }
    return b;
  }
  
  @Override
  public BSnmpMessageProcessingModelOutput prepareResponseMessage(BSnmpUserSecurityModel securityModel,
      String contextEngineID, String contextName, SnmpV3Message pdu, int maxSizeResponseScopedPDU,
      String stateReference, String statusInformation)
  {
    return new BSnmpMessageProcessingModelOutput(null,
        pdu, "");
  }
  
  public SnmpV3Message prepareResponseMessage(SnmpV3Message receivedMessage,
      SnmpV3Message responseMessage)
  {
    // The output is the same object as responseMessage, so the caller's message is changed in
    // place.
    SnmpV3Message outputMessage = responseMessage; 
    outputMessage.setVersion(receivedMessage.getVersion());
    outputMessage.setReqid(receivedMessage.getReqid());  
    outputMessage.setCommand(162); // response PDU
    outputMessage.setRemotePort(receivedMessage.getRemotePort());       
    // The reply is addressed back to the sender, with the received source IP as the destination
    // and the received remote port kept.
    outputMessage.setDestinationIp(receivedMessage.getSourceIp());
    
    // Messages from the user named "initial", in any case, skip USM signing and encryption.
    if (!receivedMessage.getUserSecurityName().equalsIgnoreCase("initial"))
      usmSecurity.generateResponseMsg(responseMessage);
    return outputMessage;
  }
  
  public SnmpV3Message prepareDataElement(String transportDomain,
      String transportAddress, SnmpV3Message incomingMessage, BIpAddress destAddr)
  {
    return incomingMessage;
  }
  
  public SnmpV3Message prepareDataElement(SnmpV3Message message)
      throws USMException
  {   
    byte msgFlag = message.getMsgFlag();
    // Masks out the two security-level bits: 0 is no authentication, 1 is authentication, and 3 is
    // authentication plus privacy.
    int usmSecurityLevel = msgFlag & 0x03;

    int usmSecurityModel = message.getMsgSecurityModel();
    if (usmSecurityModel != USM_SECURITY_MODEL)
    {
      throw new RuntimeException("Unsupported Security Model");
    }
    
    String userSecurityName = message.getUserSecurityName();
    // A message from user "initial" with no variable bindings gets its flags and security level
    // cleared and is returned without USM checks.
    if(userSecurityName.equalsIgnoreCase("initial") && (message.getVariableBindings() == null || message.getVariableBindings().isEmpty())) {
      message.setMsgFlag((byte)0);
      message.setSecurityLevel(0);
      return message;
    }
    
    message.setSecurityLevel(usmSecurityLevel);
    
    // Replaces any engine ID the message carried with the one recorded for its user.
    byte[] securityEngineId = getsecurityEngineId(userSecurityName);
    message.setMsgAuthoritativeEngineID(securityEngineId); 
    
    int status = usmSecurity.processingIncomingMsg(message);
    if (status == 0)
    {
      // The scoped PDU bytes are stored only after USM returns 0; a context ID still missing at
      // that point is rejected.
      message.setScopedPduData(message.encodeScopedPduData());

      if (message.getContextId() == null || message.getContextId().length == 0)
      {
        throw new USMException("Unknown Pdu handler");
      }
      
      return message;
    }
    else
    {
      // Every nonzero USM status, such as 1404 for an unknown user or 1408 for a failed digest,
      // ends in this same exception.
      throw new USMException("SNMPv3_USM_ERROR");
    }
  }

  private static final Logger logger = Logger.getLogger("snmp.agent");
}
