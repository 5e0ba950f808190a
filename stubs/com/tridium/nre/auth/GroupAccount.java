// Stand-in for the runtime's native accounts (com.tridium.nre.auth): an operating system group.
package com.tridium.nre.auth;

public class GroupAccount
  extends NativeAccount
{
  public GroupAccount(String name, String platformIdentifier, String comment) { super(name, platformIdentifier, comment); }

  public GroupAccount(String name) { this(name, null, null); }
}
