package com.tridium.platform.daemon.message;

import com.tridium.net.HttpUtil;
import com.tridium.nre.auth.UserAccount;

/**
 * DeleteUserMessage deletes a user from the remote device.
 *
 */
public class DeleteUserMessage
  extends XmlResponseMessage
  implements IUserUpdate
{
////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  /**
   * Public constructor
   * @param acct the account to delete from the device.
   */
  public DeleteUserMessage(UserAccount acct)
  {
    account = acct;
    buf = new StringBuffer("acctmgt?update=deluser&");
    // The platform identifier is used when present; otherwise the URL-encoded full name is sent.
    if (acct.getPlatformIdentifier() == null)
    {
      buf.append("user=");
      buf.append(HttpUtil.encodeUrl(acct.getFullyQualifiedName()));
    }
    else
    {
      buf.append("userid=");
      buf.append(HttpUtil.encodeUrl(acct.getPlatformIdentifier()));
    }
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  public UserAccount getAccount()
  {
    return account;
  }

////////////////////////////////////////////////////////////////
// DaemonMessage
////////////////////////////////////////////////////////////////

  /**
   * {@inheritDoc}
   *
   * The message string for deleting a user is:
   * <code>
   * acctmgt?update=deluser&(user={username}||userid={id})
   * </code>
   */
  @Override
  public String getMessageString()
  {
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

  @Override
  public String getUsername()
  {
    return account.getAccountName();
  }

  @Override
  public boolean isDelete()
  {
    // Marks this update as a removal, so handlers of IUserUpdate can tell it apart from adds and
    // changes.
    return true;
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////
  private StringBuffer buf;
  private UserAccount account;
}
