package com.tridium.platform.daemon.message;

import com.tridium.nre.auth.UserAccount;

import javax.baja.nre.security.SharedSecretKey;

/**
 * CheckUserMessage checks a password of a user on the remote device.
 *
 */
public class CheckUserMessage
  extends EncryptableXmlResponseMessage
{
////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  /**
   * Constructor
   * @param account the user to check.
   * @param sharedSecretKey the shared key to use for encryption
   */
  public CheckUserMessage(UserAccount account, SharedSecretKey sharedSecretKey)
  {
    this.account = account;
    this.sharedSecretKey = sharedSecretKey;
  }

////////////////////////////////////////////////////////////////
// DaemonMessage
////////////////////////////////////////////////////////////////

  /**
   * {@inheritDoc}
   *
   * The message string for checking a user is:
   * <code>
   * acctmgt?check=true&user={encrypted username}&password={encrypted password}&sharedKeyName={key name}
   * </code>
   *
   */
  @Override
  public String getMessageString()
  {
    StringBuffer buf = new StringBuffer("acctmgt?check=true&user=");
    // Both the name and the password read from the account are encrypted with the key supplied to
    // the constructor.
    buf.append(prepareMessage(account.getFullyQualifiedName()));
    buf.append("&password=");
    buf.append(prepareMessage(account.getPassword()));
    buf.append("&").append("sharedKeyName").append("=");
    // A null key given to the constructor fails here, or inside encryption before that.
    buf.append(sharedSecretKey.getName());
    return buf.toString();
  }
  
////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  public UserAccount getAccount()
  {
    return account;
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private UserAccount account;
}
