// Stand-in for the fox protocol's sign-in framework (javax.baja.fox.authn): the server side of an
// authentication scheme's fox login, an agent on the scheme's type. The station gives it the session
// being signed in; the scheme's login modules call it with their callbacks, which it answers from the
// session (its TLS peer, the tuning messages the client sends).
package javax.baja.fox.authn;

import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.security.auth.callback.CallbackHandler;

import com.tridium.fox.session.FoxSession;

public abstract class BFoxCallbackHandler
  extends BObject
  implements CallbackHandler
{
  /** The session being signed in. */
  public void setSession(FoxSession session) { this.session = session; }
  public FoxSession getSession() { return session; }

  /** The user the login names, once the callbacks have been answered. */
  public abstract String getUsername();

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BFoxCallbackHandler.class);

  protected FoxSession session;
}
