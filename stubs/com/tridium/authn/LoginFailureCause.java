// Stand-in for the station's sign-in framework (com.tridium.authn): why a login or a session ended.
package com.tridium.authn;

public enum LoginFailureCause
{
  ILLEGAL_NETWORK_USER_RESET,
  INSECURE_PASSWORD_RESET,
  LOGIN_INTERFACE_NOT_SUPPORTED,
  CLIENT_CERT_FAILURE,
  SSO_FAILURE;

  /** The text shown to a user for this cause. */
  public String getDefaultFailureMessage()
  {
    String s = name().toLowerCase().replace('_', ' ');
    return Character.toUpperCase(s.charAt(0)) + s.substring(1);
  }
}
