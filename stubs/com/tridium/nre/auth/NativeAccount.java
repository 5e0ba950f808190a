// Stand-in for the runtime's native accounts (com.tridium.nre.auth): an operating system account
// (user or group) on a platform: its name, optional domain ("DOMAIN\name"), the platform's own
// identifier for it and a comment.
package com.tridium.nre.auth;

public abstract class NativeAccount
{
  protected NativeAccount(String name, String platformIdentifier, String comment)
  {
    this.name = name;
    this.platformIdentifier = platformIdentifier;
    this.comment = comment;
  }

  /** The name without its domain. */
  public String getAccountName() { return fullyQualifiedToUsername(name); }
  /** The name as the platform knows it, with its domain if it has one. */
  public String getFullyQualifiedName() { return name; }
  /** The platform's identifier of the account (a uid, a SID), or null when unknown. */
  public String getPlatformIdentifier() { return platformIdentifier; }
  public String getComment() { return comment == null ? "" : comment; }

  /** "DOMAIN\name" or "name@domain" gives "name". */
  public static String fullyQualifiedToUsername(String name)
  {
    if (name == null) return null;
    int i = name.lastIndexOf('\\');
    if (i >= 0) return name.substring(i + 1);
    i = name.indexOf('@');
    return i >= 0 ? name.substring(0, i) : name;
  }

  @Override
  public String toString() { return name; }

  private final String name;
  private final String platformIdentifier;
  private final String comment;
}
