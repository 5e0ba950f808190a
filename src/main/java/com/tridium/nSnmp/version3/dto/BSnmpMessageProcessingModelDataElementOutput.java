/*
 * Carries thirteen values (model and security identifiers, context, PDU details and handles) as
 * private fields, each with a getter and setter that store and return it unchanged with no
 * checking. Unset strings stay null and the size stays 0. The fields mirror the parameters of
 * BSnmpPDUDispatcher.processPDU and processResponsePDU, so one instance can carry what either call
 * takes.
 */
package com.tridium.nSnmp.version3.dto;

public class BSnmpMessageProcessingModelDataElementOutput {

	private String messageProcessingModel;
	private String securityModel;
	private String securityName;
	/**
	 * The security level is held as text, while SnmpV3Message.setSecurityLevel takes an int, so
	 * copying it onto a message needs a conversion.
	 */
	private String securityLevel;
	private String contextEngineID;
	private String contextName;
	private String pduVersion; 
	private String pdu;
	private String pduType;
	private String sendPduHandle;
	/**
	 * The only numeric field; it matches the int maxSizeResponseScopedPDU taken by processPDU and
	 * reads 0 until set.
	 */
	private int maxSizeResponseScopedPDU;
	/**
	 * Stored as a String although processResponsePDU takes statusInformation as an int; its
	 * accessor names keep the lowercase i.
	 */
	private String statusinformation;
	private String stateReference;
	
	public String getMessageProcessingModel() {
		return messageProcessingModel;
	}
	public void setMessageProcessingModel(String messageProcessingModel) {
		this.messageProcessingModel = messageProcessingModel;
	}
	public String getSecurityModel() {
		return securityModel;
	}
	public void setSecurityModel(String securityModel) {
		this.securityModel = securityModel;
	}
	public String getSecurityName() {
		return securityName;
	}
	public void setSecurityName(String securityName) {
		this.securityName = securityName;
	}
	public String getSecurityLevel() {
		return securityLevel;
	}
	public void setSecurityLevel(String securityLevel) {
		this.securityLevel = securityLevel;
	}
	public String getContextEngineID() {
		return contextEngineID;
	}
	public void setContextEngineID(String contextEngineID) {
		this.contextEngineID = contextEngineID;
	}
	public String getContextName() {
		return contextName;
	}
	public void setContextName(String contextName) {
		this.contextName = contextName;
	}
	public String getPduVersion() {
		return pduVersion;
	}
	public void setPduVersion(String pduVersion) {
		this.pduVersion = pduVersion;
	}
	public String getPdu() {
		return pdu;
	}
	public void setPdu(String pdu) {
		this.pdu = pdu;
	}
	public String getPduType() {
		return pduType;
	}
	public void setPduType(String pduType) {
		this.pduType = pduType;
	}
	public String getSendPduHandle() {
		return sendPduHandle;
	}
	public void setSendPduHandle(String sendPduHandle) {
		this.sendPduHandle = sendPduHandle;
	}
	public int getMaxSizeResponseScopedPDU() {
		return maxSizeResponseScopedPDU;
	}
	public void setMaxSizeResponseScopedPDU(int maxSizeResponseScopedPDU) {
		this.maxSizeResponseScopedPDU = maxSizeResponseScopedPDU;
	}
	public String getStatusinformation() {
		return statusinformation;
	}
	public void setStatusinformation(String statusinformation) {
		this.statusinformation = statusinformation;
	}
	public String getStateReference() {
		return stateReference;
	}
	public void setStateReference(String stateReference) {
		this.stateReference = stateReference;
	}
	
	
}
