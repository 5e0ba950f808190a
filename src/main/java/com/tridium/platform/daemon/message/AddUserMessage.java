package com.tridium.platform.daemon.message;

import com.tridium.net.HttpUtil;
import com.tridium.nre.auth.UserAccount;

/**
 * AddUserMessage adds a user to the remote device.
 *
 */
public class AddUserMessage
  extends EncryptableXmlResponseMessage
  implements IUserUpdate
{
////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  /**
   * Constructor
   * @param account the user to add to the device.
   */
  public AddUserMessage(UserAccount account)
  {
    this(account, false);
  }

  /**
   * Constructor
   * @param account the user to add to the device.
   * @param sendAsHash send password as an encrypted hash.
   */
  public AddUserMessage(UserAccount account, boolean sendAsHash)
  {
    this.account = account;
    this.sendAsHash = sendAsHash;
  }

////////////////////////////////////////////////////////////////
// DaemonMessage
////////////////////////////////////////////////////////////////

  /**
   * {@inheritDoc}
   *
   * The message string for adding a user is:
   * <code>
   * acctmgt?update=adduser&user={encrypted username}&comment={comment}&password={encrypted password}
   * &hash={true|false}&sharedKeyName={key name}
   * </code>
   *
   */
  @Override
  public String getMessageString()
  {
    // The username and password go through prepareMessage, but the comment is only URL-encoded and
    // is sent in the clear.
    StringBuilder buf = new StringBuilder("acctmgt?update=adduser&user=");
    buf.append(prepareMessage(account.getFullyQualifiedName()));
    buf.append("&comment=");
    buf.append(HttpUtil.encodeUrl(account.getComment()));
    buf.append("&password=");
    buf.append(prepareMessage(account.getPassword()));
    buf.append("&hash=");
    buf.append(sendAsHash ? "true" : "false");
    buf.append("&").append("sharedKeyName").append("=");
    // sharedSecretKey must have been set before this is called, or this line throws a
    // NullPointerException.
    buf.append(sharedSecretKey.getName());
    return buf.toString();
  }

  /**
   * Marked as true.
   *
   * @return true.
   */
  @Override
  public boolean isStateChangeMessage()
  {
    return true;
  }

  /**
   * Get the user account.
   * @return the user account.
   */
  public UserAccount getAccount()
  {
    return account;
  }

  @Override
  public String getUsername()
  {
    // The short account name is returned here, while the request carries the fully qualified name.
    return account.getAccountName();
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private boolean sendAsHash;
  private UserAccount account;
}
