// Stand-in for the framework's fixed-credentials authentication client
// (com.tridium.authn.SimpleAuthenticationClient): answers every realm with the credentials it holds.
package com.tridium.authn;

import javax.baja.security.AuthenticationRealm;
import javax.baja.security.BICredentials;
import javax.baja.security.BIUserCredentials;
import javax.baja.security.BUsernameCredential;
import javax.baja.sys.BIObject;

/**
 * Answers every realm, scheme and step with the one set of credentials it was built with.
 */
public class SimpleAuthenticationClient
  implements AuthenticationClient
{
  public SimpleAuthenticationClient(BICredentials credentials) { this.credentials = credentials; }

  public BIUserCredentials requestUsername(AuthenticationRealm realm) { return new BUsernameCredential(credentials.getUsername()); }

  public BICredentials requestInformation(AuthenticationRealm realm, String schemeName, int step, BIObject seedInfo) { return credentials; }

  public BICredentials getCredentials(AuthenticationRealm realm) { return credentials; }

  private final BICredentials credentials;
}
