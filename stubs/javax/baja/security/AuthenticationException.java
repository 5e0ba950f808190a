// Stand-in for the station's security framework (javax.baja.security): a failed login, with its cause
// when one is known.
package javax.baja.security;

import javax.baja.sys.BajaRuntimeException;

import com.tridium.authn.LoginFailureCause;

public class AuthenticationException
  extends BajaRuntimeException
{
  public AuthenticationException(String msg) { this(msg, null); }

  public AuthenticationException(String msg, LoginFailureCause cause)
  {
    super(msg);
    this.cause = cause;
  }

  public LoginFailureCause getLoginFailureCause() { return cause; }

  private final LoginFailureCause cause;
}
