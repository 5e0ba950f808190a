/*
 * Builds and parses SNMPv3 messages. The device constructor copies the user, context, security
 * level, protocols and passphrases from a BSnmpDevice. encodeData writes the header sequence, then
 * the USM security parameters as an octet string wrapping a sequence, then either the plaintext
 * scoped PDU or the preset encryptedPdu when both the auth and priv flags are set. decodeData
 * reads the same layout back into the fields. For auth-plus-priv messages it decrypts the payload
 * with a key derived from a local USM user or, failing that, a device user keyed by the hex engine
 * ID. The PDU body itself is written and read by the SnmpPDU superclass.
 */
package com.tridium.nSnmp.version3.dto;

import com.tridium.nSnmp.BSnmpDevice;
import com.tridium.nSnmp.messages.SnmpPDU;
import com.tridium.nSnmp.snmptypes.ASNException;
import com.tridium.nSnmp.snmptypes.ASNInput;
import com.tridium.nSnmp.snmptypes.ASNOutput;
import com.tridium.nSnmp.version3.securityModel.usm.BUsmSecurity;
import com.tridium.nSnmp.version3.securityModel.usm.BUsmSecurityLevel;
import com.tridium.nSnmp.version3.securityModel.usm.authentication.BUsmAuthUtil;
import com.tridium.nSnmp.version3.securityModel.usm.privacy.UsmPrivacy;
import com.tridium.nSnmp.version3.securityModel.usmUser.BUsmUser;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Enumeration;

/**
 * Prepares the SnmpV3 Message
 */
public class SnmpV3Message  extends SnmpPDU 

{
	////////////////////////////////////////////////////////////////
	// Msg Component Variables
	////////////////////////////////////////////////////////////////
	private int msgID; 
    /**
     * Sent as the maximum message size unless a setter or decodeData replaces it.
     */
    private int msgMaxSize = 32768; 
    /**
     * Bit 0 is the auth flag and bit 1 the priv flag; encodeData and decodeData test both with the
     * mask 3.
     */
    private byte msgFlag; 

    private int msgSecurityModel; 

    /**
     * When this is still null at encode time, populateV3Data fills it with createLocalEngineID()
     * unless discovery mode is on.
     */
    private byte[] msgAuthoritativeEngineID; 
    private int msgAuthoritativeEngineBoots; 
    private int msgAuthoritativeEngineTime; 
    private String userName; 
    private byte[] msgAuthenticationParameters; 
    private byte[] msgPrivacyParameter; 
    	
    /**
     * Defaults to the authoritative engine ID during encoding when no value was set.
     */
    private byte[] contextId; 
    private String contextName; 
	private int securityLevel;		
	private boolean allowReplay;
	/**
	 * When true, encodeData leaves a null engine ID alone, so an empty octet string is sent in its
	 * place.
	 */
	private boolean discoveryMode =false;
	private byte[] scopedPduData;
	/**
	 * Must hold the encrypted scoped PDU before encodeData runs with both auth and priv flags set;
	 * decodeData fills it from incoming messages.
	 */
	byte[] encryptedPdu;
	private String authProtocol;
	private String authKey;
	private String privacyProtocol;
	private String privacykey;

	
	////////////////////////////////////////////////////////////////
	// Constructors
	////////////////////////////////////////////////////////////////
	public SnmpV3Message(final BSnmpDevice dev, int cmd) {
		// The security level must be set before calculateMsgFlags runs, because that method reads
		// the securityLevel field. For example, authPriv maps to 3, which gives a flag byte of 3.
		super(dev, cmd);
		setUserSecurityName(dev.getUserName());
		setContextName(dev.getContextName());
		setSecurityLevel(fetchSecurityLevel(dev.getSecurityLevel()));
		setMsgFlag(calculateMsgFlags());
		setMsgSecurityModel(3);
		setAuthProtocol(dev.getAuthenticationProtocol().getTag().toUpperCase());
		setPrivacyProtocol(dev.getPrivacyProtocol().getTag().toUpperCase());
		// The passphrase getters are run as privileged actions, so the values are read with this
		// class's permissions rather than the caller's.
		setAuthKey(AccessController.doPrivileged((PrivilegedAction<String>) dev.getAuthenticationPassphrase()::getValue));
		setPrivacykey(AccessController.doPrivileged((PrivilegedAction<String>) dev.getPrivacyPassphrase()::getValue));
	}
    
	/** Maps the USM security level to the msgFlags auth/priv bits. */
	private int fetchSecurityLevel(BUsmSecurityLevel usmSecurityLevel) {
		// Any level other than the three listed leaves 0, meaning neither the auth nor the priv
		// bit is set.
		int secLevel = 0;
		if (usmSecurityLevel == BUsmSecurityLevel.noAuthNoPriv) {
			secLevel = 0;
		} else if (usmSecurityLevel == BUsmSecurityLevel.authNoPriv) {
			secLevel = 1; 
		} else if (usmSecurityLevel == BUsmSecurityLevel.authPriv) {
			secLevel = 3;
		}
		return secLevel;
	}

	/**
	 * Leaves userName and contextName null, so set them or fill them through decodeData before
	 * calling encodeData, which calls getBytes() on both.
	 */
	public SnmpV3Message(){
    	
    }

    public SnmpV3Message(int version){
    	super(version);
    }


	///////////////////////////////////////////////////////////////////////////////////////
	/// Encode and Decode Methods
	///////////////////////////////////////////////////////////////////////////////////////
	@Override
	public byte[] encodeData() {
		final ASNOutput out = new ASNOutput();
		out.addInt(version);

		// insertTag later places the SEQUENCE tag at this position, so it covers the four header
		// fields written after it.
		int v3specificDataPos = out.getPosition();
		// Must run before the header is written, since it fixes the security model, the engine ID
		// and the contextId used below.
		populateV3Data();
		out.addInt(msgID);
		out.addInt(msgMaxSize);
		out.addOctetString(new byte[] { msgFlag });
		out.addInt(msgSecurityModel);
		out.insertTag(48, v3specificDataPos);
		
		// Both positions are equal. The inner SEQUENCE tag is inserted first and the OCTET STRING
		// tag afterwards at the same spot, so the octet string wraps the sequence. Reversing the
		// two inserts would invert the nesting.
		int octetStringTagPosForSecurity=out.getPosition();
		int sequenceTagPosForSecurity=out.getPosition();
		out.addOctetString(msgAuthoritativeEngineID != null ? msgAuthoritativeEngineID : new byte[0]);
		out.addInt(msgAuthoritativeEngineBoots);
		out.addInt(msgAuthoritativeEngineTime);
		out.addOctetString(userName.getBytes());
		out.addOctetString(msgAuthenticationParameters != null ? msgAuthenticationParameters : new byte[0]);
		out.addOctetString(msgPrivacyParameter != null ? msgPrivacyParameter : new byte[0]);
		out.insertTag(48, sequenceTagPosForSecurity);
		out.insertTag(4, octetStringTagPosForSecurity);
		// auth and priv flags both set: the scoped PDU is sent encrypted
		if ((msgFlag & 3) == 3) {
			// The tag at position 0 wraps everything, including the version written first.
			out.addOctetString(encryptedPdu);
			out.insertTag(48, 0);
			return out.getBytes();
		}

		final int scopedPduSquencePos = out.getPosition();
		out.addOctetString(contextId != null ? contextId : new byte[0]);
		out.addOctetString(contextName.getBytes());
		final int pduSquencePos = out.getPosition();
		// The superclass writes the PDU body. It is then tagged with pduType, then wrapped in the
		// scoped PDU sequence, then in the whole-message sequence.
		insertCommandBasedData(out);
		out.insertTag(pduType, pduSquencePos);
		out.insertTag(48, scopedPduSquencePos);
		out.insertTag(48, 0);

		return out.getBytes();
	}

	private void populateV3Data() {
		msgSecurityModel = 3;
		msgAuthoritativeEngineID = msgAuthoritativeEngineID == null && !isDiscoveryMode() ? createLocalEngineID()
				: msgAuthoritativeEngineID;
		contextId = contextId != null ? contextId : msgAuthoritativeEngineID;
	}

	@Override
	protected void decodeData(final ASNInput in) {
		try {
			// SNMPv3Mesage
			in.getSequenceLength();
			msgID = in.getInt();
			msgMaxSize = in.getInt();
			byte[] flags = in.getOctetString();
			// With no flags byte the rest of the message is not read, and the remaining fields
			// keep their previous values.
			if (flags == null || flags.length == 0) {
				return;
			}
			msgFlag = flags[0];
			msgSecurityModel = in.getInt(); 
			// Checks for the OCTET STRING that wraps the security parameters. The following read()
			// consumes one byte before the inner sequence is read.
			in.verifyTag(4);
			in.read();
			in.getSequenceLength();
			msgAuthoritativeEngineID = in.getOctetString();
			msgAuthoritativeEngineBoots = in.getInt();
			msgAuthoritativeEngineTime = in.getInt();
			userName = in.getString();
			msgAuthenticationParameters = in.getOctetString();
			msgPrivacyParameter = in.getOctetString();

			// ScopedPduData
			if ((msgFlag & 3) == 3) {
				encryptedPdu = in.getOctetString();
				setEncryptedPdu(encryptedPdu);
				// Boots and time come from the security parameters just read. If no matching user
				// is found, null comes back and the context and PDU fields stay undecoded.
				byte []decryptedPdu= decryptEncryptedMsg(encryptedPdu,  this.msgAuthoritativeEngineBoots, this.msgAuthoritativeEngineTime);
				if (decryptedPdu != null) {
					decodeScopedPduData(decryptedPdu);
				}
			} else {
				in.getSequenceLength();
				contextId = in.getOctetString();
				contextName = new String(in.getOctetString());
				// In the plaintext case the superclass reads the PDU directly from the same
				// stream.
				super.decodeData(in);
			}

		} catch (ASNException e) {
			// ASN decoding errors are rethrown unchecked, with the original exception kept as the
			// cause.
			throw new IllegalArgumentException("malformed SNMPv3 message", e);
		}
	}

	
	private byte[] decryptEncryptedMsg(byte[] encryptedPdu, int engineBootTime, int engineTime) {
		// The user is first looked up among the local USM users by the decoded user name.
		BUsmUser user = BUsmSecurity.getUser(userName);
		byte[] decryptedMsg;
		if (user != null) {
			String authProtocol = user.getAuthenticationProtocol().getTag().toUpperCase();
			String privacyProtcol = user.getPrivacyProtocol().getTag().toUpperCase();
			UsmPrivacy privProtocol = BUsmSecurity.getPrivacyProtocolInstance(privacyProtcol);
			String privPass = AccessController.doPrivileged((PrivilegedAction<String>) user.getPrivacyPassphrase()::getValue);
			// The privacy key is derived from the passphrase, the auth protocol, the privacy
			// protocol and the authoritative engine ID. The same passphrase therefore gives a
			// different key for each engine.
			byte[] privKey = BUsmAuthUtil.passwordTokey(authProtocol, privPass.getBytes(),getMsgAuthoritativeEngineID(), privacyProtcol);
			byte[] privParam = getMsgPrivacyParameter();
			// The privacy parameters decoded from the message are passed with the key, boots and
			// time to the privacy protocol.
			decryptedMsg = privProtocol.decryptMsg(encryptedPdu, privKey, engineBootTime, engineTime, privParam);
			return decryptedMsg;
		} else {
			// no local USM user: fall back to the device user registered for this engine ID
			if (msgAuthoritativeEngineID == null) {
				return null;
			}
			// The table key is the uppercase hex of the engine ID. For example, the bytes 0x80
			// 0x00 0x10 0x23 give "80001023".
			BSnmpDevice.User deviceUser = BSnmpDevice.userTable.get(engineIdDisplay(msgAuthoritativeEngineID));
			if (deviceUser == null) {
				return null;
			}
			String authProtocol = deviceUser.getAuthProtocol();
			String privacyProtcol = deviceUser.getPrivProtocol();
			UsmPrivacy privProtocol = BUsmSecurity.getPrivacyProtocolInstance(privacyProtcol.toUpperCase());
			String privPass = deviceUser.getPrivPass();
			byte[] privKey = BUsmAuthUtil.passwordTokey(authProtocol, privPass.getBytes(),getMsgAuthoritativeEngineID(), privacyProtcol);
			byte[] privParam = getMsgPrivacyParameter();
			decryptedMsg = privProtocol.decryptMsg(encryptedPdu, privKey, engineBootTime, engineTime, privParam);
			return decryptedMsg;		
		}

	}

	private byte calculateMsgFlags() {
		byte msgFlag = 0;
		if (allowReplay) {
			msgFlag |= 0;
		}
		// OR-ing in the level makes the flag byte equal the level value: 0, 1 or 3.
		msgFlag |= securityLevel;
		return msgFlag;
	}

	public byte[] createLocalEngineID() {
		byte[] engineID = new byte[12];
		int enterpriseID = 4131;
		// The shift binds tighter than the mask. For 4131 (0x1023) the four bytes come out as
		// 0x80, 0x00, 0x10, 0x23; setting the top bit of the first byte marks the enterprise-based
		// format.
		engineID[0] = (byte) (0x80 | (enterpriseID >> 24 & 0xFF));
		engineID[1] = (byte) (enterpriseID >> 16 & 0xFF);
		engineID[2] = (byte) (enterpriseID >> 8 & 0xFF);
		engineID[3] = (byte) (enterpriseID & 0xFF);
		// format octet: the remaining bytes hold an IPv4 address
		engineID[4] = (byte) 0x80;
		byte[] address = null;
		address = getCurrentIp().getAddress();
		// Only four address bytes are copied, into positions 5 to 8, so bytes 9 to 11 stay zero.
		// If a longer address is returned, only its first four bytes are used.
		for (int i = 5, j = 0; i < 12 && j < 4; i++, j++) {
			engineID[i] = address[j];
		}
		return engineID;
	}
	
	
	private InetAddress getCurrentIp() {
		
		try {
			Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
			while (networkInterfaces.hasMoreElements()) {
				NetworkInterface ni = networkInterfaces.nextElement();
				Enumeration<InetAddress> nias = ni.getInetAddresses();
				while (nias.hasMoreElements()) {
					InetAddress ia = nias.nextElement();
					// The first non-link-local, non-loopback IPv4 address in interface enumeration
					// order wins.
					if (!ia.isLinkLocalAddress() && !ia.isLoopbackAddress() && ia instanceof Inet4Address) {
						return ia;
					}
				}
			}
		} catch (SocketException e) {
			// Only the message of the SocketException is carried into the runtime exception.
			throw new RuntimeException("unable to get current IP " + e.getMessage());
		}
		// no suitable address: the loopback address
		return InetAddress.getLoopbackAddress();
	}
	
	///////////////////////////////////////////////////////////////////////////////////////
	/// Getter Setter Methods
	///////////////////////////////////////////////////////////////////////////////////////
	public String getUserSecurityName() {
		return userName;
	}

	public void setUserSecurityName(String userName) {
		this.userName = userName;
	}

	public String getContextName() {
		return contextName;
	}

	public void setContextName(String contextName) {
		this.contextName = contextName;
	}

	public int getMsgID() {
		return msgID;
	}

	public void setMsgID(int msgID) {
		this.msgID = msgID;
	}

	public int getMsgMaxSize() {
		return msgMaxSize;
	}

	public void setMsgMaxSize(int msgMaxSize) {
		this.msgMaxSize = msgMaxSize;
	}

	public byte getMsgFlag() {
		return msgFlag;
	}

	public void setMsgFlag(byte msgFlag) {
		this.msgFlag = msgFlag;
	}

	public int getMsgSecurityModel() {
		return msgSecurityModel;
	}

	public void setMsgSecurityModel(int msgSecurityModel) {
		this.msgSecurityModel = msgSecurityModel;
	}

	public byte[] getMsgAuthoritativeEngineID() {
		return msgAuthoritativeEngineID;
	}

	public void setMsgAuthoritativeEngineID(byte[] msgAuthoritativeEngineID) {
		this.msgAuthoritativeEngineID = msgAuthoritativeEngineID;
	}

	public int getMsgAuthoritativeEngineBoots() {
		return msgAuthoritativeEngineBoots;
	}

	public void setMsgAuthoritativeEngineBoots(int msgAuthoritativeEngineBoots) {
		this.msgAuthoritativeEngineBoots = msgAuthoritativeEngineBoots;
	}

	public int getMsgAuthoritativeEngineTime() {
		return msgAuthoritativeEngineTime;
	}

	public void setMsgAuthoritativeEngineTime(int msgAuthoritativeEngineTime) {
		this.msgAuthoritativeEngineTime = msgAuthoritativeEngineTime;
	}

	public byte[] getMsgAuthenticationParameters() {
		return msgAuthenticationParameters;
	}

	public void setMsgAuthenticationParameters(byte[] msgAuthenticationParameters) {
		this.msgAuthenticationParameters = msgAuthenticationParameters;
	}

	public byte[] getMsgPrivacyParameter() {
		return msgPrivacyParameter;
	}

	public void setMsgPrivacyParameter(byte[] msgPrivacyParameter) {
		this.msgPrivacyParameter = msgPrivacyParameter;
	}

	public byte[] getContextId() {
		return contextId;
	}

	public void setContextId(byte[] contextId) {
		this.contextId = contextId;
	}

	public boolean getAllowReplay() {
		return allowReplay;
	}

	public void setAllowReplay(boolean allowReplay) {
		this.allowReplay = allowReplay;
	}

	public int getSecurityLevel() {
		return securityLevel;
	}

	public void setSecurityLevel(int securityLevel) {
		this.securityLevel = securityLevel;
	}

	@Override
	public boolean isDiscoveryMode() {
		return discoveryMode;
	}

	public void setDiscoveryMode(boolean discoveryMode) {
		this.discoveryMode = discoveryMode;
	}

	public void setScopedPduData(byte[] scopedPdu) {
		this.scopedPduData = scopedPdu;
	}

	public byte[] getScopedPduData() {
		return scopedPduData;
	}

	public void setEncryptedPdu(byte[] encryptedPdu) {
		this.encryptedPdu = encryptedPdu;
	}

	public byte[] getEncryptedPdu() {
		return encryptedPdu;
	}

	public String getAuthProtocol() {
		return authProtocol;
	}

	public void setAuthProtocol(String authProtocol) {
		this.authProtocol = authProtocol;
	}

	public String getAuthKey() {
		return authKey;
	}

	public void setAuthKey(String authKey) {
		this.authKey = authKey;
	}

	public String getPrivacyProtocol() {
		return privacyProtocol;
	}

	public void setPrivacyProtocol(String privacyProtocol) {
		this.privacyProtocol = privacyProtocol;
	}

	public String getPrivacykey() {
		return privacykey;
	}

	public void setPrivacykey(String privacykey) {
		this.privacykey = privacykey;
	}

	@Override
	public String toString() {
		return "msgID:" + msgID + " msgMaxSize:"+msgMaxSize+"  msgFlags:"+ msgFlag+ " securityLevel:" +securityLevel+" securityName"+userName;
	}

	public boolean isConfirmedPdu() {
		// Response (0xa2), v1 trap (0xa4), v2 trap (0xa7) and report (0xa8) PDUs count as
		// unconfirmed; every other pduType returns true.
		return !((pduType == 0xa8) || (pduType == 0xa4) || (pduType == 0xa7) || (pduType == 0xa2));
	}
	
	/**
	 * Method responsible for the encoding of scopedPdu
	 */
	public byte[] encodeScopedPduData() {
		// Uses the same layout as the plaintext branch of encodeData, without the outer header.
		// Unlike encodeData, it does not run populateV3Data first and writes contextId with no
		// empty-array fallback, so contextId and contextName must be set beforehand.
		final ASNOutput out = new ASNOutput();
		int scopedPduSquencePos = out.getPosition();
		out.addOctetString(contextId);
		out.addOctetString(contextName.getBytes());
		final int pduSquencePos = out.getPosition();
		insertCommandBasedData(out);
		out.insertTag(pduType, pduSquencePos);
		out.insertTag(48, scopedPduSquencePos);
		return out.getBytes();
	}
	/**
	 * Method responsible for the decoding of scopedPdu
	 * @param scopedPdu
	 */
	public void decodeScopedPduData(byte[] scopedPdu) {
		// Expects the bytes produced by decryption: a sequence holding the context engine ID, the
		// context name and the PDU, which the superclass then decodes.
		ASNInput in = new ASNInput(scopedPdu);
		try {
			in.getSequenceLength();
			contextId = in.getOctetString();
			contextName = new String(in.getOctetString());
			super.decodeData(in);
		} catch (ASNException e) {
			throw new IllegalArgumentException("malformed scoped PDU", e);
		}
	}
	
	private static String engineIdDisplay(byte[] engineId) {
		StringBuilder sb = new StringBuilder("");
		for (int i = 0; i < engineId.length; i++) {
			// Masking with 0xFF keeps each byte in the range 0 to 255, so it prints as exactly two
			// hex digits. For example, the byte -128 prints as "80".
			sb.append(String.format("%02X", 0xFF & engineId[i]));
		}
		return sb.toString().trim();
	}	
}
