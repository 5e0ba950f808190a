// Stand-in for the framework's security API (javax.baja.security.ChangeUserAuthenticationException):
// the user ended a login to start again as another user.
package javax.baja.security;

public class ChangeUserAuthenticationException
  extends AuthenticationException
{
  public ChangeUserAuthenticationException(AuthenticationRealm realm) { super(realm, (com.tridium.authn.LoginFailureCause)null); }
}
