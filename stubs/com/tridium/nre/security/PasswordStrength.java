// Stand-in for the runtime's security API (com.tridium.nre.security): the rules of password strength
// the runtime enforces below the station's settings (the shortest password FIPS mode accepts).
package com.tridium.nre.security;

public final class PasswordStrength
{
  private PasswordStrength() {}

  /** The fewest characters a private key's password may have in FIPS mode. */
  public static final int MINIMUM_ALLOWED_LENGTH = 14;
}
