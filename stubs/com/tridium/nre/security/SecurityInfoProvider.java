// Stand-in for the station's runtime security setup (com.tridium.nre.security): where the station's key
// store is, and its password.
package com.tridium.nre.security;

public interface SecurityInfoProvider
  extends ISecurityInfoProvider
{
  /** The key store file, or null when there is none. */
  String getKeyStorePath();

  char[] getKeyStorePassword();
}
