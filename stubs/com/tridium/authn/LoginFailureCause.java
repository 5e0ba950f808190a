// Stand-in for the station's sign-in framework (com.tridium.authn): why a login or a session ended.
package com.tridium.authn;

public enum LoginFailureCause
{
  ILLEGAL_NETWORK_USER_RESET,
  INSECURE_PASSWORD_RESET
}
