package com.tridium.platform.daemon.message;

import com.tridium.nre.security.SecretBytes;
import com.tridium.nre.security.SecretChars;

import javax.baja.nre.security.SharedSecretKey;

/**
 * Base class for message messages that consume and/or produce XML response bodies and may need
 * to encrypt or decrypt message content for confidentiality.
 *
 */
public abstract class EncryptableXmlResponseMessage
  extends XmlResponseMessage
  implements EncryptableDaemonMessage
{
  /**
   * Encrypt the specified message.
   *
   */
  protected String prepareMessage(String message)
  {
    // Uses the key from setSharedKey. Until one is set, requiresSharedKey reports true, so set the
    // key before preparing any message.
    return prepareMessage(message, sharedSecretKey);
  }

  protected String prepareMessage(SecretChars message)
  {
    return prepareMessage(message, sharedSecretKey);
  }

  protected String prepareMessage(SecretBytes message)
  {
    return prepareMessage(message, sharedSecretKey);
  }

  @Override
  public boolean requiresSharedKey()
  {
    // True until a key is set. Setting null makes it true again.
    return sharedSecretKey == null;
  }

  @Override
  public void setSharedKey(SharedSecretKey sharedSecretKey)
  {
    this.sharedSecretKey = sharedSecretKey;
  }

  protected SharedSecretKey sharedSecretKey;
}
