package com.tridium.platform.daemon.message;

/**
 * AccountManagementMessage is a message to get information about native accounts
 * on the remote device.
 */
public class AccountManagementMessage
  extends XmlResponseMessage
{
  /**
   * Construct without requesting password hashes.
   */
  public AccountManagementMessage()
  {
    // By default the request asks for account information without hashes.
    this(false);
  }

  /**
   * Constructor
   * @param sendHash true to request password hashes.
   */
  public AccountManagementMessage(boolean sendHash)
  {
    this.sendHash = sendHash;
  }

////////////////////////////////////////////////////////////////
// DaemonMessage
////////////////////////////////////////////////////////////////

  /**
   * {@inheritDoc}
   *
   * The message string for requesting account management information is:
   * <code>
   * acctmgt
   * </code>
   *
   * with <code>?sendHash=true</code> appended if hashes are requested.
   */
  @Override
  public String getMessageString()
  {
    String message = "acctmgt";
    if (sendHash)
    {
      // Only a true value adds the query parameter, so a false value sends the bare "acctmgt"
      // request.
      message = message + "?sendHash=true";
    }
    return message;
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  boolean sendHash = false;    // do we want hash or the password

}
