// Stand-in for the station's sign-in framework (javax.baja.authn): the base of single sign-on schemes.
package javax.baja.authn;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public abstract class BSSOAuthenticationScheme
  extends BAuthenticationScheme
{
  /** Where the login page sends the scheme's users to sign in. */
  public String getLoginRedirectURL() { return "/login"; }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BSSOAuthenticationScheme.class);
}
