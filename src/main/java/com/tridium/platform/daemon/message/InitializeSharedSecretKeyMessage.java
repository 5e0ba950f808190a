/*
 * Turns a SharedSecretKey into a sharedKey query that carries its name plus its salt, IV and
 * verification message, each Base64-encoded and then URL-encoded.
 */
package com.tridium.platform.daemon.message;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Base64;

import javax.baja.nre.security.SharedSecretKey;

/**
 * SharedSecretKey daemon message.
 *
 */
public  class InitializeSharedSecretKeyMessage
  extends DaemonMessage
{
  public InitializeSharedSecretKeyMessage(SharedSecretKey key)
  {
    sharedSecretKey = key;
  }

  public String getMessageString()
  {
    // Any exception while building the string, such as a null key or an unsupported charset, is
    // swallowed, and the method returns null.
    try
    {
      // The key name is appended as is, without URL encoding.
      return "sharedKey?" +
        "name" + "=" + sharedSecretKey.getName() + "&" +
        "salt" + "=" + prepareBytes(sharedSecretKey.getSalt()) + "&" +
        "iv" + "=" + prepareBytes(sharedSecretKey.getIV()) + "&" +
        "message" + "=" + prepareBytes(sharedSecretKey.getVerificationMessage());
    }
    catch(Exception e){}

    return null;
  }

  public boolean isStateChangeMessage() { return true; }

  private String prepareBytes(byte[] bytes) throws UnsupportedEncodingException
  {
    // URL encoding after Base64 escapes the +, / and = characters that Base64 output can hold.
    return URLEncoder.encode(Base64.getEncoder().encodeToString(bytes), "UTF-8");
  }

  private SharedSecretKey sharedSecretKey;
}
