package com.tridium.nSnmp.version3.dto;

import com.tridium.nSnmp.messages.SnmpPDU;
import com.tridium.ndriver.datatypes.BIpAddress;

/**
 * Pairs an outgoing SNMPv3 message with its destination address and a textual length, plus a flag
 * marking it as a response. The PDU constructor keeps the PDU only when it is an SnmpV3Message,
 * and the private helper returns the stored message for any version other than 0 or 1.
 */
public class BSnmpMessageProcessingModelOutput {
	private BIpAddress destinationAddress ;
	private SnmpV3Message outgoingMessage;
	private String outgoingMessageLength;
	/**
	 * Neither constructor sets this, so it stays false until setResponse(true) is called.
	 */
	private boolean isResponse  = false;
	
	public BSnmpMessageProcessingModelOutput(){
		
	}
	
	public BSnmpMessageProcessingModelOutput(
			BIpAddress destinationAddress,
			SnmpV3Message outgoingMessage,
			String outgoingMessageLength) {
		this.destinationAddress = destinationAddress;
		this.outgoingMessage = outgoingMessage;
		this.outgoingMessageLength = outgoingMessageLength;
		
	}
	
	public BSnmpMessageProcessingModelOutput(
			BIpAddress destinationAddress,
			SnmpPDU outgoingPDU,
			String outgoingMessageLength) {
		this.destinationAddress = destinationAddress;
		
		// A PDU of another type leaves outgoingMessage at its null default, since the field is
		// then assigned to itself.
		this.outgoingMessage = (outgoingPDU instanceof SnmpV3Message)?(SnmpV3Message)outgoingPDU:this.outgoingMessage;
		this.outgoingMessageLength = outgoingMessageLength;
		 
	}
	
	public BIpAddress getDestinationAddress() {
		return destinationAddress;
	}
	public SnmpV3Message getOutgoingMessage() {
		return outgoingMessage;
	}
	public String getOutgoingMessageLength() {
		return outgoingMessageLength;
	}
	public void setDestinationAddress(BIpAddress destinationAddress) {
		this.destinationAddress = destinationAddress;
	}
	public void setOutgoingMessage(SnmpV3Message outgoingMessage) {
		this.outgoingMessage = outgoingMessage;
	}
	public void setOutgoingMessageLength(String outgoingMessageLength) {
		this.outgoingMessageLength = outgoingMessageLength;
	}
	public boolean isResponse() {
		return isResponse;
	}
	public void setResponse(boolean isResponse) {
		this.isResponse = isResponse;
	}
	
	/**
	 * Only the PDU's version is read: version 3 returns the stored outgoingMessage, while version
	 * 1 returns null.
	 */
	private SnmpV3Message prepareOutgoingMessage(SnmpPDU pdu){
		SnmpV3Message snmpV3Message = null;
		
		int version = pdu.getVersion();

		// versions 0 and 1 (SNMPv1 / SNMPv2c) carry no v3 message
		switch (version) {
			case 0:
			break;
			
			case 1:
			break;
			
			default:
				snmpV3Message = outgoingMessage;
			break;
		}
		return snmpV3Message;
	}
}
