package com.tridium.platform.daemon.message;

import com.tridium.nre.auth.UserAccount;

/**
 * ChangePasswordMessage changes a user's password.
 *
 */
public class ChangePasswordMessage
  extends EncryptableXmlResponseMessage
  implements IUserUpdate
{
////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  /**
   * Constructor
   * @param account the user whose password is changed.
   * @param oldPassword password for verification
   * @param newPassword new password to set.
   * @param currentUser the account being changed is the current logged in user
   */
  public ChangePasswordMessage(UserAccount account, String oldPassword, String newPassword,
    boolean currentUser)
  {
    this.account = account;
    this.oldPassword = oldPassword;
    this.newPassword = newPassword;
    this.currentUser = currentUser;
  }

////////////////////////////////////////////////////////////////
// DaemonMessage
////////////////////////////////////////////////////////////////

  /**
   * {@inheritDoc}
   *
   * The message string for changing a password is:
   * <code>
   * acctmgt?update=changepassword&sharedKeyName={key name}&(user={username}||userid={id})
   *   &oldpassword={encrypted password}&newpassword={encrypted password}
   * </code>
   *
   */
  @Override
  public String getMessageString()
  {
    // The credentials below must be encrypted, so building this request without a key fails at
    // once rather than sending them unencrypted.
    if (sharedSecretKey == null)
    {
      throw new IllegalStateException("Attempting to generate message string " +
        "without a shared key for encryption");
    }
    
    StringBuilder messageBuffer = new StringBuilder("acctmgt?update=changepassword&");
    messageBuffer.append("sharedKeyName").append("=").append(sharedSecretKey.getName());
    // Unlike the other account messages, the user name or identifier here is encrypted as well as
    // encoded.
    if (account.getPlatformIdentifier() == null)
    {
      messageBuffer.append("&user=");
      messageBuffer.append(prepareMessage(account.getFullyQualifiedName()));
    }
    else
    {
      messageBuffer.append("&userid=");
      messageBuffer.append(prepareMessage(account.getPlatformIdentifier()));
    }
    messageBuffer.append("&oldpassword=");
    // A null password is passed straight to prepareMessage; how it behaves then depends on
    // SecretChars.
    messageBuffer.append(prepareMessage(oldPassword));
    messageBuffer.append("&newpassword=");
    messageBuffer.append(prepareMessage(newPassword));
    return messageBuffer.toString();
  }

  @Override
  public int getConnectionFlags()
  {
    // The core auth flag 16 is needed only when users change their own password; changing another
    // account's password uses no flags.
    return currentUser ? 16 : 0;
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

  /**
   * Get the new password for the account.
   * @return the new password that will be set on the account.
   */
  public String getNewPassword()
  {
    return newPassword;
  }

  public String getOldPassword()
  {
    return oldPassword;
  }

  @Override
  public String getUsername()
  {
    return account.getAccountName();
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private UserAccount account;
  private String oldPassword;
  private String newPassword;
  private boolean currentUser;
}
