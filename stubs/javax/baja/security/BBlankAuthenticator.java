// Stand-in for the station's security framework (javax.baja.security): the authenticator of a user
// who holds no local credentials (one signed in by an outside identity provider).
package javax.baja.security;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BBlankAuthenticator
  extends BAbstractAuthenticator
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBlankAuthenticator.class);
}
