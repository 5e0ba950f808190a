// Stand-in for the station's security framework (javax.baja.security): the base of a user's
// authenticator, the component of the user that holds its credentials.
package javax.baja.security;

import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public abstract class BAbstractAuthenticator
  extends BComponent
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAbstractAuthenticator.class);
}
