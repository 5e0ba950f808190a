// Stand-in for the framework's authentication client (com.tridium.authn.AuthenticationClient): gives
// the credentials for a realm that asks for them.
package com.tridium.authn;

import javax.baja.security.AuthenticationRealm;
import javax.baja.security.BICredentials;

public interface AuthenticationClient
{
  /** The credentials to sign in to the realm with, or null when there are none. */
  BICredentials getCredentials(AuthenticationRealm realm);
}
