// Stand-in for the framework's authentication realm (javax.baja.security.AuthenticationRealm): what
// a client signs in to, holding the credentials it signs in with.
package javax.baja.security;

public interface AuthenticationRealm
{
  /** A blank credentials object of the kind this realm takes. */
  BICredentials makeCredentials();

  void setCredentials(BICredentials credentials);

  BICredentials getCredentials();

  /** The name of the realm, shown when credentials are asked for. */
  default String getAuthenticationRealmName() { return null; }

  /** The scheme the realm signs in with. */
  default String getAuthenticationScheme() { return null; }
}
