// Stand-in for the runtime's security API (com.tridium.nre.security): where the key that reversible
// secrets are encrypted with comes from.
package com.tridium.nre.security;

public enum EncryptionKeySource
{
  /** No key: nothing can be encrypted. */
  none,
  /** The runtime's key ring. */
  keyring,
  /** A key made from an external pass phrase. */
  external,
  /** A secret shared by the two ends of a session. */
  shared
}
