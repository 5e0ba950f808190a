// Stand-in for the fox protocol's sign-in framework (javax.baja.fox.authn): the client side of an
// authentication scheme's fox login, an agent on the scheme's type. During the session's tuning it
// carries out the scheme's login steps with the server (tuning messages over the session), asking the
// authentication client for credentials where it needs them.
package javax.baja.fox.authn;

import javax.baja.sys.BIObject;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

import com.tridium.authn.AuthenticationClient;
import com.tridium.fox.session.FoxSession;

public abstract class BFoxClientAuthnHandler
  extends BObject
{
  /** Carry out the scheme's login steps on the session. */
  public abstract void handleAuthentication(FoxSession session, AuthenticationClient authenticationClient)
    throws Exception;

  /** What the client already knows for the login (a user name, remembered credentials). */
  public void setData(BIObject data) {}

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BFoxClientAuthnHandler.class);
}
