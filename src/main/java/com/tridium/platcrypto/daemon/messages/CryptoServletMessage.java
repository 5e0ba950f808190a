/*
 * Builds the query string for a crypto daemon request. The constructor starts it as
 * "crypto?action=" plus getAction(), and subclass constructors then append "&key=value" pairs
 * through add, URL-encoded as the EncodingMask chooses. getMessageString returns the text built so
 * far, so a pair added after it is read is missing from that result. Subclasses override
 * getAction, getMethod, isStateChangeMessage and write, and keep the shared key for encrypted
 * parameters in sharedSecretKey.
 */
package com.tridium.platcrypto.daemon.messages;

import com.tridium.platform.daemon.message.DaemonMessage;
import com.tridium.platform.daemon.message.EncryptableDaemonMessage;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import javax.baja.nre.security.SharedSecretKey;

/**
 * CryptoServletMessage is the base class for messages that are issued to the Crypto Daemon
 *
 *  Action    =  the action parameter of the message; further parameters are appended URL-encoded
 *
 */
public class CryptoServletMessage
  extends DaemonMessage
  implements EncryptableDaemonMessage
{

  /**
   * getAction runs here, before any subclass fields are set; every override shown returns a
   * constant, so this is enough.
   */
  public CryptoServletMessage() {

    message.append("?action=").append(getAction());
  };

  public String getAction()  { return "sendAliases"; }

public boolean isStateChangeMessage()  { return false; }

  public String getMessageString() {
    return message.toString();
  }

  protected void add(String key, String value) {
    add(key, value, EncodingMask.key_and_value);
  }

  /**
   * Example: add("alias", "a b") appends "&alias=a+b"; with EncodingMask.key the value goes in
   * raw, which is how already prepared values are added.
   */
  protected void add(String key, String value, EncodingMask mask) {
    switch(mask) {
      case none:
        message.append("&").append(key).append("=").append(value);
        break;
      case key:
        message.append("&").append(encode(key)).append("=").append(value);
        break;
      case value:
        message.append("&").append(key).append("=").append(encode(value));
        break;
      case key_and_value:
        message.append("&").append(encode(key)).append("=").append(encode(value));
        break;
    }
  }

  /**
   * A null input gives the empty string, so add("host", null) appends "&host="; UTF-8 is always
   * supported, so the fallback is not reached in practice.
   */
  private static String encode(String plain) {
    String encoded = "";
    if (plain != null){
      try {
        encoded = URLEncoder.encode(plain, ENC);
      } catch (UnsupportedEncodingException e) {
        encoded = URLEncoder.encode(plain);

      }
    }
    return encoded;
  }

  public enum EncodingMask {
    none,
    key,
    value,
    key_and_value;
  }

  /**
   * The constructor appends "?action=..." directly after this prefix.
   */
  private StringBuilder message = new StringBuilder("crypto");

  private static final String ENC = "UTF-8";

  public boolean requiresSharedKey() {
    return false;
  }

  /**
   * Set by subclasses that send encrypted parameters and read when they build the message or body.
   */
  protected SharedSecretKey sharedSecretKey;

  public void setSharedKey(SharedSecretKey secretKey) {
    sharedSecretKey = secretKey;

  }
}
