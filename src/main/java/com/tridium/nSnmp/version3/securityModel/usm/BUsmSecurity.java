/*
 * Applies SNMPv3 user-based security to single messages: encryption and a keyed digest on the way
 * out, digest checking and decryption on the way in. Requests and traps take protocol names and
 * passphrases from the message itself. Responses and incoming messages take them from the USM user
 * table, looked up by the message's user name, with keys tied to the user's hex engine ID. Methods
 * report results as 0 or a 14xx status code instead of throwing. In each outgoing method
 * encryption comes before signing, so the digest covers the encrypted PDU; one shared instance
 * with no per-message fields is handed out by getUsmSecurityInstance.
 */
package com.tridium.nSnmp.version3.securityModel.usm;

import com.tridium.nSnmp.messages.SnmpV3AlarmTrap;
import com.tridium.nSnmp.version3.dto.SnmpV3Message;
import com.tridium.nSnmp.version3.securityModel.usm.authentication.BUsmAuthUtil;
import com.tridium.nSnmp.version3.securityModel.usm.privacy.AES128;
import com.tridium.nSnmp.version3.securityModel.usm.privacy.AES192;
import com.tridium.nSnmp.version3.securityModel.usm.privacy.AES256;
import com.tridium.nSnmp.version3.securityModel.usm.privacy.DESPrivacy;
import com.tridium.nSnmp.version3.securityModel.usm.privacy.UsmPrivacy;
import com.tridium.nSnmp.version3.securityModel.usmUser.BUsmUser;
import com.tridium.nSnmp.version3.securityModel.usmUser.BUsmUserTable;

import java.security.AccessController;
import java.security.PrivilegedAction;

/**
 * this class is providing the User Based Security Model functionality of snmp
 */
public class BUsmSecurity
{
  /**
   * Longest user name generateResponseMsg accepts; longer names return 1401.
   */
  private static final int MAXLEN_USMUSERNAME = 32;

  /**
   * Don't let anyone instantiate this class.
   */
  private BUsmSecurity()
  {
  }

  /**
   * Created by the first getUsmSecurityInstance call and returned unchanged after that.
   */
  private static BUsmSecurity usmSecurityInstance = null;

  /**
   * Returns the shared instance.
   */
  public static BUsmSecurity getUsmSecurityInstance()
  {
    if (usmSecurityInstance == null)
    {
      usmSecurityInstance = new BUsmSecurity();
    }
    return usmSecurityInstance;
  }

  // for request message
  private byte[] buildWhoelMsg(SnmpV3Message outGoingMsg)
  {
    // Encodes the message as it stands, so the authentication field must already hold its zero
    // placeholder or its digest.
    return outGoingMsg.encodeData();
  }

  // for trap
  private byte[] buildWhoelMsg(SnmpV3AlarmTrap outGoingMsg)
  {
    return outGoingMsg.encodeData();
  }

  //for request message
  public int generateRequestMsg(SnmpV3Message outGoingMessage)
  {
    int msgAuthoritativeEngineBoots = outGoingMessage.getMsgAuthoritativeEngineBoots();
    int msgAuthoritativeEngineTime = outGoingMessage.getMsgAuthoritativeEngineTime();
    byte[] engineId = outGoingMessage.getMsgAuthoritativeEngineID();
    // Only the two low flag bits count: 3 means encrypt and sign, 1 or 2 means sign only, and 0
    // means neither.
    int securityLevel = outGoingMessage.getMsgFlag() & 0x03;

    // encryption of the scoped pdu data if privacy is requested
    if (securityLevel == 3)
    {
      String authProtocol = outGoingMessage.getAuthProtocol().toUpperCase();
      String privacyProtcol = outGoingMessage.getPrivacyProtocol().toUpperCase();
      UsmPrivacy privProtocol = BUsmSecurity.getPrivacyProtocolInstance(privacyProtcol);
      if (((securityLevel >= 1) && authProtocol == null)
          || (securityLevel == 3) && (privProtocol == null))
      {
        // Reached when the privacy protocol name matches none of AES128, AES192, AES256 or DES.
        return 1403; // unsupported security level
      }

      // get the privacy key form utility class
      String privPass = outGoingMessage.getPrivacykey();
      // The privacy key is derived from the message's privacy passphrase, using the authentication
      // protocol name, the message's engine ID and the privacy protocol name.
      byte[] privKey = BUsmAuthUtil.passwordTokey(authProtocol.toUpperCase(), privPass.getBytes(),
          engineId, privacyProtcol);

      // process privacy

      byte[] praivacyParam = new byte[0];
      // Both security parameter fields start empty; their real values are written only after
      // encryption and signing.
      outGoingMessage.setMsgAuthenticationParameters(new byte[0]);
      outGoingMessage.setMsgPrivacyParameter(new byte[0]);

      byte[] scopedPduBytes = outGoingMessage.encodeScopedPduData();

      byte[] encryptedScopedData = privProtocol.encryptMsg(scopedPduBytes, privKey,
          msgAuthoritativeEngineBoots, msgAuthoritativeEngineTime, praivacyParam);
      if (encryptedScopedData == null)
      {
        return 1405; // encryption error
      }

      // The privacy parameter is read from the protocol object after encryptMsg, since the empty
      // array passed in cannot carry it back. A new protocol object is made for each call, so the
      // value belongs to this message.
      praivacyParam = privProtocol.getPrivacyParam();
      outGoingMessage.setEncryptedPdu(encryptedScopedData);
      outGoingMessage.setMsgPrivacyParameter(praivacyParam);
    }
    else
    {
      outGoingMessage.setMsgPrivacyParameter(new byte[0]);
    }

    // authentication
    byte[] blankDigest = new byte[12];
    // The digest field is filled with 12 zero bytes, and the whole message is encoded with them.
    // The MAC of those bytes then goes into the same field; processingIncomingMsg zeroes the field
    // the same way before it recomputes the MAC.
    if (securityLevel >= 1)
    {
      // get the user authentication
      String authProtocol = outGoingMessage.getAuthProtocol().toUpperCase();
      String authPass = outGoingMessage.getAuthKey();

      // set auth parameter in msg
      outGoingMessage.setMsgAuthenticationParameters(blankDigest);
      // build whole msg
      byte[] wholeMsg = buildWhoelMsg(outGoingMessage);
      // producing the key
      byte[] authKey = BUsmAuthUtil.passwordTokey(authProtocol.toUpperCase(), authPass.getBytes(),
          engineId);
      // authentication
      byte[] macDigest = BUsmAuthUtil.authenticateOutgoingMsg(authProtocol, authKey, wholeMsg);

      outGoingMessage.setMsgAuthenticationParameters(macDigest);
    }
    else
    {
      // Without authentication, both security parameter fields go out empty.
      outGoingMessage.setMsgAuthenticationParameters(new byte[0]);
      outGoingMessage.setMsgPrivacyParameter(new byte[0]);
    }
    // 0 means success; failures return the 14xx codes above.
    return 0;
  }

  // for generating response message
  public int generateResponseMsg(SnmpV3Message responseMsg)
  {
    // The level comes from the response's own flag bits, while protocols and passphrases come from
    // the user entry.
    int securityLevel = responseMsg.getMsgFlag() & 0x03;
    byte[] securityEngineID = responseMsg.getMsgAuthoritativeEngineID();
    String userSecurityName = responseMsg.getUserSecurityName();
    byte[] secEngineId = null;
      if (securityEngineID.length != 0)
      {
        secEngineId = securityEngineID;
      }
  
    String securityName = new String(userSecurityName);

    BUsmUser user = null;

    // Only an empty engine ID gives 1410; its bytes are not compared with the user's engine ID,
    // which the keys below are built from.
    if ((secEngineId == null) || (secEngineId.length == 0))
    {
      return 1410; // unknown engine id
    }
    {
      // retrieve a user from the USM user table based on securityName
      user = BUsmSecurity.getUser(securityName);
      if (user != null)
      {
        // The length limit is checked only for users found in the table, so an unknown long name
        // gets 1404 rather than 1401.
        if (userSecurityName.length() > MAXLEN_USMUSERNAME)
        {
          return 1401;
        }

        // Protocol names are the user entry's tags, upper-cased for matching in
        // getPrivacyProtocolInstance.
        String authProtocol = user.getAuthenticationProtocol().getTag().toUpperCase();
        String privacyProtcol = user.getPrivacyProtocol().getTag().toUpperCase();
        UsmPrivacy privProtocol = BUsmSecurity.getPrivacyProtocolInstance(privacyProtcol);

        if (((securityLevel >= 1) && authProtocol == null)
            || ((securityLevel == 3) && (privProtocol == null)))
        {
          return 1403; // unsupported security level
        }

        // get authentication key
        String authPass = AccessController.
            doPrivileged((PrivilegedAction<String>)user.getAuthenticationPassphrase()::getValue);
        // Keys are tied to the engine ID stored with the user, the same one processingIncomingMsg
        // uses, so a reply is signed with the keys its request was checked with.
        byte[] engineId = hexStringToByteArray(user.getEngineID());
        byte[] authKey = BUsmAuthUtil.passwordTokey(authProtocol.toUpperCase(), authPass.getBytes(),
            engineId);

        // get the privacy key form utility class
        String privPass = AccessController.
            doPrivileged((PrivilegedAction<String>)user.getPrivacyPassphrase()::getValue);
        // The privacy key is derived for every known user, even when the level does not use
        // encryption.
        byte[] privKey = BUsmAuthUtil.passwordTokey(authProtocol.toUpperCase(), privPass.getBytes(),
            engineId, privacyProtcol);

        // set the BER encoded form of ScopedPDU for privacy option
        if (securityLevel == 3)
        {
          if (privacyProtcol == null)
          { // security level not match if src has privacy and dest dont
            return 1403;
          }

          // The response's boots and time go into encryptMsg together with the privacy key.
          int msgAuthoritativeEngineBoots = responseMsg.getMsgAuthoritativeEngineBoots();
          int msgAuthoritativeEngineTime = responseMsg.getMsgAuthoritativeEngineTime();

          // process privacy

          byte[] praivacyParam = new byte[0];
          responseMsg.setMsgAuthenticationParameters(new byte[0]);
          responseMsg.setMsgPrivacyParameter(new byte[0]);

          byte[] scopedPduBytes = responseMsg.encodeScopedPduData();

          byte[] encryptedScopedData = privProtocol.encryptMsg(scopedPduBytes, privKey,
              msgAuthoritativeEngineBoots, msgAuthoritativeEngineTime, praivacyParam);
          if (encryptedScopedData == null)
          {
            return 1405; // encryption error
          }

          // As in generateRequestMsg, the privacy parameter comes from the fresh protocol object
          // after encryption.
          praivacyParam = privProtocol.getPrivacyParam();
          responseMsg.setEncryptedPdu(encryptedScopedData);
          responseMsg.setMsgPrivacyParameter(praivacyParam);

        }
        else
        {
          responseMsg.setMsgPrivacyParameter(new byte[0]);
        }

        byte[] blankDigest = new byte[12];
        if (securityLevel >= 1)
        {
          // Same scheme as for requests: 12 zero bytes, encode, then replace them with the MAC.
          responseMsg.setMsgAuthenticationParameters(blankDigest);
          // build whole msg
          byte[] wholeMsg = buildWhoelMsg(responseMsg);
          byte[] macDigest = BUsmAuthUtil.authenticateOutgoingMsg(authProtocol, authKey, wholeMsg);
          responseMsg.setMsgAuthenticationParameters(macDigest);
        }
        else
        {
          // At level 0, boots and time are sent as 0 and the digest field is empty.
          responseMsg.setMsgAuthoritativeEngineBoots(0);
          responseMsg.setMsgAuthoritativeEngineTime(0);
          responseMsg.setMsgAuthenticationParameters(new byte[0]);
        }
      }
      else
      { // user == null so report unknown user
        // 1404 means the user name is not in the table.
        return 1404;
      }
    }

    return 0;
  }

  // for processing incoming message
  public int processingIncomingMsg(SnmpV3Message incomingMsg)
  {
    String securityName = incomingMsg.getUserSecurityName();
    // The user can be null here; the name check below returns 1404 before the user is used.
    BUsmUser user = BUsmSecurity.getUser(securityName);

    int securityLevel = incomingMsg.getMsgFlag() & 0x03;
    byte[] securityEngineID = incomingMsg.getMsgAuthoritativeEngineID();
    int msgAuthoritativeEngineBoots = incomingMsg.getMsgAuthoritativeEngineBoots();
    int msgAuthoritativeEngineTime = incomingMsg.getMsgAuthoritativeEngineTime();

    // Checks run in a fixed order: an empty engine ID gives 1410, an unknown name 1404, an unknown
    // privacy protocol 1403, a bad digest 1408 and failed decryption 1406.
    if (securityEngineID.length == 0)
    {
      return 1410; // unknown engine id
    }
    if ((securityName.length() > 0) || (securityLevel >= 1))
    {
      // getSecurityName uses the same table lookup that produced the user above, so a name that
      // resolves here also has a non-null user.
      String secName = getSecurityName(securityName);

      if (secName == null)
      {
        return 1404; // unknown security name
      }
    }

    // An empty user name returns 1404 at every security level.
    if (securityName.length() > 0)
    {
      String authProtocol = user.getAuthenticationProtocol().getTag().toUpperCase();
      String privacyProtcol = user.getPrivacyProtocol().getTag().toUpperCase();
      UsmPrivacy privProtocol = BUsmSecurity.getPrivacyProtocolInstance(privacyProtcol);

      if (((securityLevel == 1) && authProtocol == null)
          || (securityLevel == 3) && (privProtocol == null))
      {
        return 1403; // unsupported security level
      }

      // get authentication key
      byte[] engineId = BUsmSecurity.hexStringToByteArray(user.getEngineID());

      String authpass = AccessController.
          doPrivileged((PrivilegedAction<String>)user.getAuthenticationPassphrase()::getValue);
      byte[] authKey = BUsmAuthUtil.passwordTokey(authProtocol.toUpperCase(), authpass.getBytes(),
          engineId);

      // get the privacy key form utility class
      String privPass = AccessController.
          doPrivileged((PrivilegedAction<String>)user.getPrivacyPassphrase()::getValue);
      byte[] privKey = BUsmAuthUtil.passwordTokey(authProtocol.toUpperCase(), privPass.getBytes(),
          engineId, privacyProtcol);

      if (securityLevel >= 1)
      { // authentication required
        // The received digest is saved and the field is refilled with 12 zero bytes, which
        // rebuilds the bytes the sender signed. The field stays zeroed after this call.
        byte[] orignalDigest = incomingMsg.getMsgAuthenticationParameters();
        incomingMsg.setMsgAuthenticationParameters(new byte[12]);

        // build whole msg
        byte[] wholeMsg = buildWhoelMsg(incomingMsg);
        // A mismatch between the recomputed MAC and the saved digest gives 1408.
        boolean isAutneticMessage = BUsmAuthUtil.authenticateIncomingMsg(authProtocol, authKey,
            wholeMsg, orignalDigest);

        if (!isAutneticMessage) // if authentication failed
        {
          return 1408;
        }

        // priv security level
        if (securityLevel == 3)
        {
          // process privacy for incoming messge
          byte[] privParam = incomingMsg.getMsgPrivacyParameter(); // incoming
                                                                   // privacy
                                                                   // parameters
          byte[] encyptedScopedPduData = incomingMsg.getEncryptedPdu();

          // Decryption takes the sender's privacy parameter together with the message's boots and
          // time; only a null result counts as failure.
          byte[] decryptedMsg = privProtocol.decryptMsg(encyptedScopedPduData, privKey,
              msgAuthoritativeEngineBoots, msgAuthoritativeEngineTime, privParam);
          if (decryptedMsg == null)
          {
            return 1406; // decryption error
          }
        }
      }
    }
    else
    {// securityname is empty
      return 1404;
    }

    return 0;
  }

  /**
   * Matches the names case-insensitively and builds a new object on each call, so privacy state
   * from one message never reaches another. An unknown name returns null, which the callers turn
   * into 1403.
   */
  public static UsmPrivacy getPrivacyProtocolInstance(String protocolName)
  {
    UsmPrivacy privProtocol = null;

    if (protocolName.equalsIgnoreCase("AES128"))
    {
      privProtocol = new AES128();
    }
    if (protocolName.equalsIgnoreCase("AES192"))
    {
      privProtocol = new AES192();
    }
    if (protocolName.equalsIgnoreCase("AES256"))
    {
      privProtocol = new AES256();
    }
    if (protocolName.equalsIgnoreCase("DES"))
    {
      privProtocol = new DESPrivacy();
    }

    return privProtocol;
  }

  /**
   * Returns null when the user table is unavailable or the name is not in it.
   */
  public static BUsmUser getUser(String secName)
  {
    BUsmUserTable usmUserTable = BUsmUserTable.getUsmUserTable();

    BUsmUser  user   = null;

    if (usmUserTable != null)
    {
      user = usmUserTable.getUser(secName);
    }
    return user;
  }

  /**
   * Each pair of hex digits becomes one byte, so "0A1B" gives {0x0A, 0x1B}. A trailing odd digit
   * is ignored, and a non-hex pair throws NumberFormatException.
   */
  public static byte[] hexStringToByteArray(String s)
  {
    byte[] b = new byte[s.length() / 2];
    for (int i = 0; i < b.length; i++)
    {
      int index = i * 2;
      int v = Integer.parseInt(s.substring(index, index + 2), 16);
      b[i] = (byte)v;
    }
    return b;
  }

  /**
   * Returns the name stored with the user entry, or null for an empty name, a missing table or an
   * unknown user.
   */
  private String getSecurityName(String userName)
  {
    String securityName = null;

    if (userName.length() > 0)
    {
      BUsmUser  user;
      BUsmUserTable usmUserTable = BUsmUserTable.getUsmUserTable();
      if (usmUserTable != null)
      {
        user = usmUserTable.getUser(userName);

        if (user != null)
        {
          securityName = user.getName();
        }
      }
    }

    return securityName;
  }
  
  public int generateTrapMsg(SnmpV3AlarmTrap outGoingTrap)
  {
    int msgAuthoritativeEngineBoots = outGoingTrap.getMsgAuthoritativeEngineBoots();
    int msgAuthoritativeEngineTime = outGoingTrap.getMsgAuthoritativeEngineTime();
    byte[] engineId = outGoingTrap.getMsgAuthoritativeEngineID();
    // Unlike generateRequestMsg, the level comes from getSecurityLevel() without masking, so the
    // value is used as given: 3 encrypts and signs, any other value of 1 or more only signs, and 0
    // does neither.
    int securityLevel = outGoingTrap.getSecurityLevel();

    // encryption of the scoped pdu data if privacy is requested
    if (securityLevel == 3)
    {
      String authProtocol = outGoingTrap.getAuthProtocol().toUpperCase();
      String privacyProtcol = outGoingTrap.getPrivacyProtocol().toUpperCase();
      UsmPrivacy privProtocol = BUsmSecurity.getPrivacyProtocolInstance(privacyProtcol);
      if (((securityLevel >= 1) && authProtocol == null)
          || (securityLevel == 3) && (privProtocol == null))
      {
        // Reached when the trap's privacy protocol name matches none of the four supported names.
        return 1403; // unsupported security level
      }

      // get the privacy key form utility class
      String privPass = outGoingTrap.getPrivacykey();
      // The trap's privacy key is derived from the trap's own passphrase and engine ID rather than
      // the user table.
      byte[] privKey = BUsmAuthUtil.passwordTokey(authProtocol.toUpperCase(), privPass.getBytes(),
          engineId, privacyProtcol);

      // process privacy

      byte[] praivacyParam = new byte[0];
      outGoingTrap.setMsgAuthenticationParameters(new byte[0]);
      outGoingTrap.setMsgPrivacyParameter(new byte[0]);

      byte[] scopedPduBytes = outGoingTrap.encodeScopedPduData();

      byte[] encryptedScopedData = privProtocol.encryptMsg(scopedPduBytes, privKey,
          msgAuthoritativeEngineBoots, msgAuthoritativeEngineTime, praivacyParam);
      if (encryptedScopedData == null)
      {
        return 1405; // encryption error
      }

      // The privacy parameter is read from the fresh protocol object once encryption has
      // succeeded.
      praivacyParam = privProtocol.getPrivacyParam();
      outGoingTrap.setEncryptedPdu(encryptedScopedData);
      outGoingTrap.setMsgPrivacyParameter(praivacyParam);
    }
    else
    {
      outGoingTrap.setMsgPrivacyParameter(new byte[0]);
    }

    // authentication
    byte[] blankDigest = new byte[12];
    if (securityLevel >= 1)
    {
      // get the user authentication
      String authProtocol = outGoingTrap.getAuthProtocol().toUpperCase();
      String authPass = outGoingTrap.getAuthKey();

      // set auth parameter in msg
      outGoingTrap.setMsgAuthenticationParameters(blankDigest);
      // build whole msg
      byte[] wholeMsg = buildWhoelMsg(outGoingTrap);
      // producing the key
      byte[] authKey = BUsmAuthUtil.passwordTokey(authProtocol.toUpperCase(), authPass.getBytes(),
          engineId);
      // authentication
      byte[] macDigest = BUsmAuthUtil.authenticateOutgoingMsg(authProtocol, authKey, wholeMsg);

      outGoingTrap.setMsgAuthenticationParameters(macDigest);
    }
    else
    {
      // Without authentication, both security parameter fields go out empty.
      outGoingTrap.setMsgAuthenticationParameters(new byte[0]);
      outGoingTrap.setMsgPrivacyParameter(new byte[0]);
    }
    return 0;
  }   
  
}
