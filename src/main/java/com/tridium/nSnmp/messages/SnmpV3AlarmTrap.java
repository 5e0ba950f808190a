/*
 * Builds and sends SNMPv3 alarm and cold-start traps, encoding each message in BER with User-based
 * Security Model fields. Each constructor runs the AlarmTrap setup and then copies the
 * destination's USM user settings (name, context, protocols, passphrases, security level) into
 * this trap's fields. encodeData fills defaults such as the maximum size, local engine ID and
 * context ID. For authenticated levels it hands the trap once to BUsmSecurity, then writes the
 * header, the security parameters, and either the encrypted PDU or a plain scoped PDU. The public
 * getters and setters expose the same fields the encoder reads.
 */
package com.tridium.nSnmp.messages;

import com.tridium.nSnmp.BSnmpNetwork;
import com.tridium.nSnmp.mib.table.AlarmEntry;
import com.tridium.nSnmp.services.BSnmpRecipient;
import com.tridium.nSnmp.snmptypes.ASNOutput;
import com.tridium.nSnmp.version3.securityModel.usm.BUsmSecurity;
import com.tridium.nSnmp.version3.securityModel.usm.authentication.BUsmAuthenticationProtocol;
import com.tridium.nSnmp.version3.securityModel.usm.privacy.UsmPrivacyProtocol;
import com.tridium.nSnmp.version3.securityModel.usmUser.BUsmUser;
import com.tridium.nSnmp.version3.securityModel.usmUser.BUsmUserTable;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Enumeration;

import javax.baja.sys.BFrozenEnum;

public class SnmpV3AlarmTrap
        extends AlarmTrap
{
    /** Constructor - used to send Alarm Trap State Change.
      */
    public SnmpV3AlarmTrap(BSnmpNetwork snmp, AlarmEntry alarmEntry) {
        super(snmp, alarmEntry);
        // Runs after super(...), so getDestinationIp() already returns whatever the base
        // constructor set up; the user lookup below depends on it.
        setFromUser();
    }

    /** Takes the user, context and security settings of the USM user for the trap's destination. */
    private void setFromUser() {
        // The user is chosen by the destination's textual host address, so each trap recipient
        // address maps to one USM user's credentials.
        BUsmUser usmUser=BUsmUserTable.getUserforTrap(getDestinationIp().getHostAddress());
        userName=usmUser.getName();
        contextName=usmUser.getContextName();

        authProtocol=getStringValueFromFrozenEnum(usmUser.getAuthenticationProtocol());
        // The passphrase value is read inside AccessController.doPrivileged, so the read is
        // checked against this code's own permissions rather than those of every caller on the
        // stack.
        authKey= AccessController.doPrivileged((PrivilegedAction<String>) usmUser.getAuthenticationPassphrase()::getValue);
        privacyProtocol=getStringValueFromFrozenEnum(usmUser.getPrivacyProtocol());
        privacykey=AccessController.doPrivileged((PrivilegedAction<String>) usmUser.getPrivacyPassphrase()::getValue);

        // Converts the user's security-level ordinal into the msgFlags value that encodeData
        // writes and tests.
        securityLevel=getCorrectSecurityLevel(usmUser.getSecurityLevel().getOrdinal());
        // Model number 3 is the User-based Security Model; populateV3Data sets it again before
        // every encode.
        msgSecurityModel=3;
    }
    /**
     * Maps the SHA authentication protocol and the DES or AES privacy protocols to their names.
     * Any other constant of either enum, or any other enum type, yields the empty string.
     */
    private String getStringValueFromFrozenEnum(BFrozenEnum enumVal) {
        String stringVal="";
        if (enumVal instanceof BUsmAuthenticationProtocol) {
            BUsmAuthenticationProtocol val=(BUsmAuthenticationProtocol)enumVal;
            if (val==BUsmAuthenticationProtocol.sha)
                return "SHA";
        }
        else if (enumVal instanceof UsmPrivacyProtocol) {
            UsmPrivacyProtocol val=(UsmPrivacyProtocol)enumVal;
            if (val==UsmPrivacyProtocol.des)
                return "DES";
            else if (val==UsmPrivacyProtocol.aes128)
                return "AES128";
            else if (val==UsmPrivacyProtocol.aes192)
                return "AES192";
            else if (val==UsmPrivacyProtocol.aes256)
                return "AES256";
        }
        return stringVal;
    }

    /** Constructor - used to send Alarm Trap State Change.
     */
    public SnmpV3AlarmTrap(BSnmpRecipient rec, AlarmEntry alarmEntry) {
        super(rec, alarmEntry);
        setFromUser();
    }

    /**
     * Maps ordinals to flag bits: 301 gives 0 (no auth, no privacy), 302 gives 1 (auth bit), 304
     * gives 3 (auth and privacy bits). Every other ordinal, including 303, falls back to 0.
     */
    private int getCorrectSecurityLevel(int securityLevel){
        switch(securityLevel){
            case 301: return 0;
            case 302: return 1;
            case 304: return 3;
            default: return 0;
        }
    }


    /** Static method to send Alarm Trap State Change.
      */
    public static void sendAlarmTrap(BSnmpNetwork snmp, AlarmEntry alarmEntry)
    {
        // Each call builds a new trap, so engine ID, message state and the once-only security step
        // start fresh.
        AlarmTrap alarmTrap = new SnmpV3AlarmTrap(snmp, alarmEntry);
        alarmTrap.send();
    }

    public static void sendAlarmTrap(BSnmpRecipient rec, AlarmEntry alarmEntry)
    {
        AlarmTrap alarmTrap = new SnmpV3AlarmTrap(rec, alarmEntry);
        alarmTrap.send();
    }

    /** Encodes the alarm record into an ASN.1 byte array for network transmission.
      */
    public byte[] encodeData()
    {
        ASNOutput asnOut = new ASNOutput();
        // The message starts with the SNMP version field 3, followed by the header fields that are
        // wrapped together below.
        asnOut.addInt(3);
        int v3specificDataPos=asnOut.getPosition();

        populateV3Data();
        // The USM step runs only for authenticated levels and at most once per trap instance. The
        // header and security fields below are read after it, so values it stores on this trap are
        // the ones encoded.
        if(securityLevel>= 1 && !generateRequestMsgAlreadyCalled) {
            generateRequestMsgAlreadyCalled=true;
            BUsmSecurity.getUsmSecurityInstance().generateTrapMsg(this);
        }
        asnOut.addInt(msgID);
        asnOut.addInt(msgMaxSize);
        // The security level is written as the one-byte msgFlags octet string; the msgFlags field
        // itself is not used here.
        asnOut.addOctetString(new byte[]{(byte) securityLevel});
        asnOut.addInt(msgSecurityModel);

        // insertTag wraps everything from the given position to the end, so this turns msgID, max
        // size, flags and model into one SEQUENCE (tag 48).
        asnOut.insertTag(48, v3specificDataPos);


        // Both positions are the same. The SEQUENCE tag is inserted first and the OCTET STRING tag
        // (4) second, so the security parameters end up as a SEQUENCE nested inside an OCTET
        // STRING; reversing the two inserts would swap the nesting.
        int octetStringTagPosForSecurity=asnOut.getPosition();
        int sequenceTagPosForSecurity=asnOut.getPosition();
        asnOut.addOctetString(msgAuthoritativeEngineID!=null?msgAuthoritativeEngineID:null);
        asnOut.addInt(msgAuthoritativeEngineBoots);
        asnOut.addInt(msgAuthoritativeEngineTime);
        asnOut.addOctetString(userName.getBytes());
        asnOut.addOctetString(msgAuthenticationParameters!=null?msgAuthenticationParameters:"".getBytes());
        asnOut.addOctetString(msgPrivacyParameter!=null?msgPrivacyParameter:"".getBytes());
        asnOut.insertTag(48, sequenceTagPosForSecurity);
        asnOut.insertTag(4, octetStringTagPosForSecurity);

        // With both the auth and privacy bits set (level 3), the scoped PDU is replaced by the
        // encryptedPdu bytes as one octet string.
        if((securityLevel&3)==3){
            //encrypted information is already present for authPriv
            asnOut.addOctetString(encryptedPdu);
            // Position 0 wraps the whole message, version included, in the outer SEQUENCE.
            asnOut.insertTag(48, 0);
            return asnOut.getBytes();
        }
        else {
            // The scoped PDU is context ID, context name and the trap PDU. Tag 167 (0xA7) is the
            // SNMPv2-Trap PDU tag, and the outer 48 wraps the scoped PDU before the whole message
            // is wrapped.
            int scopedPduSquencePos = asnOut.getPosition();
            asnOut.addOctetString(contextId);
            asnOut.addOctetString(contextName.getBytes());
            int pduSquencePos = asnOut.getPosition();
            insertCommandBasedData(asnOut);
            asnOut.insertTag(167, pduSquencePos);
            asnOut.insertTag(48, scopedPduSquencePos);
            asnOut.insertTag(48, 0);
            return asnOut.getBytes();
        }
    }

    /**
     * Existing engine ID and context ID values are kept, so values set through setters or a
     * previous encode take precedence. Only the max size and model are overwritten every time.
     */
    private void populateV3Data() {
        msgMaxSize=328987;
        msgSecurityModel=3;
        msgAuthoritativeEngineID=msgAuthoritativeEngineID==null?createLocalEngineID():msgAuthoritativeEngineID;
        // When no context ID is set, it defaults to the authoritative engine ID, so both carry the
        // same bytes.
        contextId=contextId!=null?contextId:msgAuthoritativeEngineID;

    }

    /**
     * Builds a 12-byte engine ID. Bytes 0-3 hold the enterprise value big-endian with the top bit
     * forced on, byte 4 is fixed, bytes 5-8 are the first four address bytes, and bytes 9-11 stay
     * zero. Example: 4131 is 0x00001023, giving 0x80 0x00 0x10 0x23.
     */
    public byte[] createLocalEngineID() {
        byte[] engineID = new byte[12];
        int enterpriseID=4131;
        engineID[0] = (byte) (0x80 | ((enterpriseID >> 24) & 0xFF));
        engineID[1] = (byte) ((enterpriseID >> 16) & 0xFF);
        engineID[2] = (byte) ((enterpriseID >> 8) & 0xFF);
        engineID[3] = (byte)  (enterpriseID & 0xFF);

        engineID[4] = (byte) 0x80;

        byte[] ip=null;
        ip=getCurrentIp().getAddress();
        // The j<4 bound stops the copy at index 8, so only four address bytes are used even if the
        // address array is longer.
        for(int i=5,j=0;i<12 && j<4;++i,++j) {
            engineID[i] = ip[j];
        }
        return engineID;
    }

    /**
     * Returns the first non-loopback, non-link-local IPv4 address, in interface enumeration order,
     * or the loopback address if none.
     */
    private InetAddress getCurrentIp() {
        try {
            // Addresses are scanned in the order the JVM lists interfaces, so the chosen address
            // can change if interfaces change.
            Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
            while(networkInterfaces.hasMoreElements()) {
                NetworkInterface ni=networkInterfaces.nextElement();
                Enumeration<InetAddress> nias=ni.getInetAddresses();
                while(nias.hasMoreElements()) {
                    InetAddress ia=nias.nextElement();
                    if(!ia.isLinkLocalAddress() && !ia.isLoopbackAddress() && ia instanceof Inet4Address){
                        return ia;
                    }
                }
            }
        } catch (SocketException e) {
            // A failure to list interfaces aborts encoding with an unchecked exception carrying
            // the socket error message.
            throw new RuntimeException("unable to get current IP " + e.getMessage());
        }
        // Reached only when no interface has a usable non-loopback, non-link-local IPv4 address.
        return InetAddress.getLoopbackAddress();
    }

    /**
     * Set by encodeData before the USM step runs; it has package access and is never reset in this
     * class.
     */
    boolean generateRequestMsgAlreadyCalled=false;

    private int msgID;
    private int msgMaxSize;
    /**
     * Only read and written through its accessors; encodeData sends securityLevel as the flags
     * byte instead.
     */
    private byte msgFlags;
    private int msgSecurityModel;
    private byte[] msgAuthoritativeEngineID;
    private int msgAuthoritativeEngineBoots;
    private int msgAuthoritativeEngineTime;
    private String userName;
    private byte[] msgAuthenticationParameters;
    private byte[] msgPrivacyParameter;
    private byte[] contextId;
    private String contextName;
    private int securityLevel;
    private boolean allowReplay;
    private String authProtocol;
    private String authKey;
    private String privacyProtocol;
    private String privacykey;

    public String getUserSecurityName() {
        return userName;
    }

    public void setUserSecurityName(String userSecurityName) {
        this.userName = userSecurityName;
    }

    public String getContextName() {
        return contextName;
    }

    public void setContextName(String contextName) {
        this.contextName = contextName;
    }

    public int getSecurityLevel() {
        return securityLevel;
    }

    public void setSecurityLevel(int securityLevel) {
        this.securityLevel = securityLevel;
    }

    public int getMsgSecurityModel() {
        return msgSecurityModel;
    }

    public void setMsgSecurityModel(int msgSecurityModel) {
        this.msgSecurityModel = msgSecurityModel;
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

    public byte getMsgFlags() {
        return msgFlags;
    }

    public void setMsgFlags(byte msgFlags) {
        this.msgFlags = msgFlags;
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

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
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

    public boolean isAllowReplay() {
        return allowReplay;
    }

    public void setAllowReplay(boolean allowReplay) {
        this.allowReplay = allowReplay;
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

    public byte[] getEncryptedPdu() {
        return encryptedPdu;
    }

    public void setEncryptedPdu(byte[] encryptedPdu) {
        this.encryptedPdu = encryptedPdu;
    }

    byte[] encryptedPdu;

    public static void sendColdStart(BSnmpNetwork snmp)
    {
        // Passes no alarm entry, so this trap carries only what the base class and
        // insertCommandBasedData produce without one.
        SnmpV3AlarmTrap trap = new SnmpV3AlarmTrap(snmp, null);
        trap.send();
    }

    /**
     * Produces only the scoped PDU, with no version, header or security parameters. It tags the
     * PDU with pduType rather than the fixed 167 that encodeData uses.
     */
    public byte[] encodeScopedPduData() {
        ASNOutput asnOut = new ASNOutput();
        int scopedPduSquencePos = asnOut.getPosition();
        asnOut.addOctetString(contextId);
        asnOut.addOctetString(contextName.getBytes());
        int pduSquencePos = asnOut.getPosition();
        insertCommandBasedData(asnOut);
        asnOut.insertTag(pduType, pduSquencePos);
        asnOut.insertTag(48, scopedPduSquencePos);
        return asnOut.getBytes();
    }
}
