// Stand-in for the station's runtime security setup (com.tridium.nre.security): where the station's
// key store is, and its password (SecurityInfoProvider is the runtime's one).
package com.tridium.nre.security;

public interface ISecurityInfoProvider
{
  /** The key store file, or null when there is none. */
  String getKeyStorePath();

  char[] getKeyStorePassword();

  /** The key ring that holds the runtime's secret key: the key store password here. */
  default char[] getKeyRing() { return getKeyStorePassword(); }
}
