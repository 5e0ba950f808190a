package com.tridium.platform.daemon.message;

import java.security.AccessController;
import java.security.PrivilegedAction;

import javax.baja.nre.security.SharedSecretKey;
import javax.baja.security.BPassword;
import javax.baja.sys.BajaRuntimeException;

/**
 * AuthenticateUserMessage tests user credentials on the remote device.
 *
 */
public class AuthenticateUserMessage
  extends EncryptableXmlResponseMessage
{
////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  /**
   * Constructor
   * @param username username
   * @param password password
   * @param sharedSecretKey the shared key to use for encryption
   */
  public AuthenticateUserMessage(String username, BPassword password,
                                 SharedSecretKey sharedSecretKey)
  {
    this.username = username;
    this.password = password;
    this.sharedSecretKey = sharedSecretKey;
  }

////////////////////////////////////////////////////////////////
// DaemonMessage
////////////////////////////////////////////////////////////////

  /**
   * {@inheritDoc}
   *
   * The message string for authenticating a user is:
   * <code>
   * auth?reqUsername={encrypted username}&reqPassword={encrypted password}
   * &sharedKeyName={key name}
   * </code>
   *
   */
  @Override
  public String getMessageString()
  {
    try
    {
      // The password is read inside doPrivileged, so permission to read its value is checked
      // against this code, not against its callers.
      return "auth" +
             "?reqUsername=" + prepareMessage(username) +
             "&reqPassword=" + prepareMessage(AccessController.doPrivileged((PrivilegedAction<String>) password::getValue)) +
             "&" +
             "sharedKeyName" +
             "=" + sharedSecretKey.getName();
    }
    catch (RuntimeException e)
    {
      // Runtime exceptions are rethrown unchanged, and only checked exceptions are wrapped.
      // prepareMessage returns null on failure, and that null would end up in the string as
      // "null".
      throw e;
    }
    catch (Exception e)
    {
      throw new BajaRuntimeException(e);
    }
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private String username;
  private BPassword password;
}
