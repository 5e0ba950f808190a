// Stand-in for the station's security framework (javax.baja.security): a failed login, with its cause
// when one is known.
package javax.baja.security;

import javax.baja.sys.BajaRuntimeException;

import com.tridium.authn.LoginFailureCause;

public class AuthenticationException
  extends BajaRuntimeException
{
  public AuthenticationException() { this((String)null, null); }

  public AuthenticationException(String msg) { this(msg, null); }

  public AuthenticationException(String msg, LoginFailureCause cause)
  {
    super(msg);
    this.cause = cause;
  }

  /** The login to the realm failed (for that cause, when known). */
  public AuthenticationException(AuthenticationRealm realm, LoginFailureCause cause)
  {
    this(realm == null ? null : realm.getAuthenticationRealmName(), cause);
    this.realm = realm;
  }

  /** The login to the realm failed because of another failure. */
  public AuthenticationException(AuthenticationRealm realm, Throwable cause)
  {
    this(realm, cause instanceof AuthenticationException ? ((AuthenticationException)cause).cause : null);
    initCause(cause);
  }

  public LoginFailureCause getLoginFailureCause() { return cause; }

  /** The realm whose login failed, or null. */
  public AuthenticationRealm getAuthenticationRealm() { return realm; }

  private AuthenticationRealm realm;

  private final LoginFailureCause cause;
}
