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

  /**
   * The scheme of that name: the station's authentication service's, when it has one, else a new
   * instance of a scheme type whose name it is (the client side knows schemes by their types).
   */
  public static BAuthenticationScheme getSchemeFromName(String schemeName)
  {
    try
    {
      com.tridium.authn.BAuthenticationService service = (com.tridium.authn.BAuthenticationService)Sys.getService(com.tridium.authn.BAuthenticationService.TYPE);
      BAuthenticationScheme s = service.getScheme(schemeName);
      if (s != null) return s;
    }
    catch (RuntimeException e) { /* no service here */ }
    for (Class<?> c : new Class<?>[] { com.tridium.authn.BDigestAuthenticationScheme.class, com.tridium.authn.BLegacyDigestAuthenticationScheme.class })
    {
      BAuthenticationScheme s = (BAuthenticationScheme)Sys.loadType(c).getInstance();
      if (s.getSchemeName().equals(schemeName)) return s;
    }
    return null;
  }

  /**
   * A new agent of the given kind for this scheme (the first the registry lists as declared on the
   * scheme's type), or null when the scheme has none of that kind.
   */
  public Object getAgentOn(Class<?> agentClass)
  {
    for (javax.baja.agent.AgentInfo a : Sys.getRegistry().getAgents(getType().getTypeInfo()))
      if (a.getAgentType() != null && agentClass.isAssignableFrom(a.getAgentType().getType().getTypeClass()))
        return a.getInstance();
    return null;
  }
  /** The JAAS login configuration of the scheme's logins, or null for the station's password check. */
  public javax.security.auth.login.Configuration getLoginConfiguration() { return null; }

  /** The authenticator a new user of this scheme gets. */
  public javax.baja.security.BAbstractAuthenticator getDefaultAuthenticator() { return new javax.baja.security.BPasswordAuthenticator(); }

  /** Help text (HTML) the login page shows for the scheme, if any. */
  public java.util.Optional<String> getHelpHTML() { return java.util.Optional.empty(); }

  /** Whether users the station does not hold (known to an outside server) may sign in with the scheme. */
  public boolean supportsRemoteUsers() { return false; }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAuthenticationScheme.class);
}
