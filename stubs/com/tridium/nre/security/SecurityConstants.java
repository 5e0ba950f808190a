// Stand-in for the runtime's security API (com.tridium.nre.security): what this runtime's security
// set-up can do. The stand-in runtime holds no trusted platform key, so it cannot check one.
package com.tridium.nre.security;

public final class SecurityConstants
{
  private SecurityConstants() {}

  /** Whether signatures by the trusted platform key can be checked here. */
  public static boolean canCheckTpk() { return false; }
}
