// Stand-in for the framework's fixed-credentials authentication client
// (com.tridium.authn.SimpleAuthenticationClient): answers every realm with the credentials it holds.
package com.tridium.authn;

import javax.baja.security.AuthenticationRealm;
import javax.baja.security.BICredentials;

public class SimpleAuthenticationClient
  implements AuthenticationClient
{
  public SimpleAuthenticationClient(BICredentials credentials) { this.credentials = credentials; }

  public BICredentials getCredentials(AuthenticationRealm realm) { return credentials; }

  private final BICredentials credentials;
}
