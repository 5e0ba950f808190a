// Stand-in for the station's sign-in framework (javax.baja.authn): a scheme whose users log in with a
// password held by their password authenticator; its browser login handler reads Basic headers and
// form posts.
package javax.baja.authn;

import javax.baja.security.BPasswordCache;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.user.BUser;

import com.tridium.web.authn.BPasswordCallbackHandler;

public abstract class BPasswordAuthenticationScheme
  extends BAuthenticationScheme
{
  /** The password rules of the scheme's users (how many earlier passwords a new one may not repeat). */
  public static final javax.baja.sys.Property globalPasswordConfiguration = newProperty(0, new com.tridium.user.BGlobalPasswordConfiguration(), null);
  public com.tridium.user.BGlobalPasswordConfiguration getGlobalPasswordConfiguration() { return (com.tridium.user.BGlobalPasswordConfiguration)get(globalPasswordConfiguration); }

  public Object getAgentOn(Class<?> agentClass)
  {
    return agentClass.isAssignableFrom(BPasswordCallbackHandler.class) ? new BPasswordCallbackHandler() : super.getAgentOn(agentClass);
  }

  /** Refuses a password that is empty or too weak for the strength rules (BPasswordStrength's defaults). */
  public void checkPassword(javax.baja.security.BPassword password) throws Exception { checkPassword(password.getValue()); }
  public boolean isDuplicatePassword(javax.baja.security.BPassword password, javax.baja.user.BUser user) { return isDuplicatePassword(password.getValue(), user); }
  public void checkPassword(String password) throws Exception
  {
    if (password == null || password.isEmpty()) throw new IllegalArgumentException("empty password");
    javax.baja.user.BPasswordStrength.DEFAULT.isPasswordValid(password);
  }

  /** True when the password is the one the user has now. */
  public boolean isDuplicatePassword(String password, BUser user)
  {
    return user.getAuthenticator() instanceof BPasswordCache && ((BPasswordCache)user.getAuthenticator()).validate(password);
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BPasswordAuthenticationScheme.class);
}
