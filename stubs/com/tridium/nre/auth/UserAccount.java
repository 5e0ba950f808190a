// Stand-in for the runtime's native accounts (com.tridium.nre.auth): an operating system user and
// its password (clear, or the platform's hash of it).
package com.tridium.nre.auth;

public class UserAccount
  extends NativeAccount
{
  public UserAccount(String name, String platformIdentifier, String comment, String password)
  {
    super(name, platformIdentifier, comment);
    this.password = password;
  }

  public UserAccount(String name, String comment, String password) { this(name, null, comment, password); }

  public String getPassword() { return password; }

  private final String password;
}
