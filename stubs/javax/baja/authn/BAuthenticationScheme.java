// Stand-in for the station's sign-in framework (javax.baja.authn): an authentication scheme, known by
// its scheme name, with the agents (login handlers, login form) that carry out its logins.
package javax.baja.authn;

import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public abstract class BAuthenticationScheme
  extends BComponent
{
  public abstract String getSchemeName();

  /** A new agent of the given kind for this scheme, or null when the scheme has none of that kind. */
  public Object getAgentOn(Class<?> agentClass) { return null; }
  /** The authenticator a new user of this scheme gets. */
  public javax.baja.security.BAbstractAuthenticator getDefaultAuthenticator() { return new javax.baja.security.BPasswordAuthenticator(); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAuthenticationScheme.class);
}
