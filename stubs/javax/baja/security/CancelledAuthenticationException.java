// Stand-in for the framework's security API (javax.baja.security.CancelledAuthenticationException):
// the user cancelled the login prompt.
package javax.baja.security;

public class CancelledAuthenticationException
  extends AuthenticationException
{
  public CancelledAuthenticationException(AuthenticationRealm realm)
  {
    super(realm, (com.tridium.authn.LoginFailureCause)null);
  }
}
