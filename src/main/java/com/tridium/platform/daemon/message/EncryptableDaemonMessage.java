package com.tridium.platform.daemon.message;

import com.tridium.net.HttpUtil;
import com.tridium.nre.security.SecretBytes;
import com.tridium.nre.security.SecretChars;

import java.util.Base64;

import javax.baja.nre.security.SharedSecretKey;

/**
 * EncryptableDaemonMessage is a daemon message whose contents can be
 * encrypted with a shared key.
 */
public interface EncryptableDaemonMessage
{
  /**
   * @return true if this message is encryptable using a shared key.
   */
  boolean requiresSharedKey();
  
  /**
   * @param sharedKey the shared key for encrypting message contents
   */
  void setSharedKey(SharedSecretKey sharedKey);
  
  /**
   * Prepares this message for sending http by encrypting and URL encoding it.
   * @param message the message
   * @param sharedSecretKey the key to use to encrypt the message.
   * @return the encrypted, url encoded version of the message.
   */
  default String prepareMessage(String message, SharedSecretKey sharedSecretKey)
  {
    // Both secret buffers are closed when the block exits, in reverse order, including when
    // encryption fails.
    try (
      SecretChars secretChars = SecretChars.fromString(message);
      SecretBytes secretBytes = secretChars.asSecretBytes()
    )
    {
      return prepareMessage(secretBytes, sharedSecretKey);
    }
  }

  /**
   * Prepares this message for sending http by encrypting it.
   * @param message to encrypt
   * @param sharedSecretKey the key to use to encrypt this and other messages.
   * @return the encrypted message
   */
  default String prepareMessage(SecretChars message, SharedSecretKey sharedSecretKey)
  {
    try ( SecretBytes secretBytes = message.asSecretBytes() )
    {
      return prepareMessage(secretBytes, sharedSecretKey);
    }
  }

  // Returns null if encryption fails.
  default String prepareMessage(SecretBytes message, SharedSecretKey sharedSecretKey)
  {
    try
    {
      // The encrypted bytes are Base64-encoded and then URL-encoded, because Base64 output can
      // contain "+", "/" and "=", which are not safe in a query.
      byte[] encrypted = sharedSecretKey.encrypt(message);
      return HttpUtil.encodeUrl(Base64.getEncoder().encodeToString(encrypted));
    }
    catch (Exception e)
    {
      // Every failure, including a null key, becomes null, and callers concatenate it as the text
      // "null" without checking.
      return null;
    }
  }
}
