// Stand-in for the framework's authentication client (com.tridium.authn.AuthenticationClient): what a
// login asks for the user name and for each step's information (a password, a certificate alias).
package com.tridium.authn;

import java.util.Optional;

import javax.baja.security.AuthenticationRealm;
import javax.baja.security.BICredentials;
import javax.baja.security.BIPreconnectCredentials;
import javax.baja.security.BIUserCredentials;
import javax.baja.sys.BIObject;

public interface AuthenticationClient
{
  /** The user who logs in to the realm, or null when the user cancelled. */
  BIUserCredentials requestUsername(AuthenticationRealm realm);

  /** The information a step of the named scheme needs, or null when the user cancelled. */
  BICredentials requestInformation(AuthenticationRealm realm, String schemeName, int step, BIObject seedInfo);

  /** The credentials to sign in to the realm with: its scheme's first step, or null. */
  default BICredentials getCredentials(AuthenticationRealm realm)
  {
    return requestInformation(realm, realm.getAuthenticationScheme(), 0, null);
  }

  default Optional<BIPreconnectCredentials> getPreconnectCredentials() { return Optional.empty(); }
  default void setPreconnectCredentials(BIPreconnectCredentials credentials) {}
}
