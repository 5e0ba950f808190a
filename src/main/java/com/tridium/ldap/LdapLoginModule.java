/*
 * Authenticates a user against an LDAP directory as a JAAS login module. initialize keeps the type
 * config passed under the "config" option. login gathers the name and password through the
 * callback handler, builds a fresh directory config from that type config, and asks it to
 * authenticate; the user it returns, or null, decides success.
 */
package com.tridium.ldap;

import com.tridium.authn.NiagaraLoginModule;
import java.util.Map;
import java.util.logging.Logger;
import javax.baja.util.Lexicon;
import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.LoginException;

/**
 * The login module of the LDAP scheme: asks the callback handler for the user name and password,
 * and has the scheme's directory config (made from its BLdapTypeConfig) bind and build the user.
 */
public class LdapLoginModule extends NiagaraLoginModule
{
  public void initialize(Subject subject, CallbackHandler callbackHandler, Map<String, ?> sharedState, Map<String, ?> options)
  {
    super.initialize(subject, callbackHandler, sharedState, options);
    // The options map must carry the type config under "config"; login uses it without a null
    // check.
    this.typeConfig = (BLdapTypeConfig)options.get("config");
  }

  public boolean login() throws LoginException
  {
    if (callbackHandler == null) throw new LoginException(lex.getText("ldap.error.nullCallback", "No callback handler"));
    NameCallback name = new NameCallback("username");
    PasswordCallback password = new PasswordCallback("password", false);
    try
    {
      callbackHandler.handle(new Callback[] { name, password });
    }
    catch (UnsupportedCallbackException e)
    {
      String msg = lex.getText("ldap.error.couldNotHandle", "Could not handle callback") + ": " + e.getCallback();
      logger.severe(msg);
      throw new LoginException(msg);
    }
    catch (Exception e)
    {
      user = null;
      throw new LoginException(lex.getText("ldap.error.callbackError", "Callback error"));
    }
    char[] pass = password.getPassword();
    // This wipes the callback's copy of the password, while pass still holds the characters needed
    // below.
    password.clearPassword();
    // A missing name or password fails the login by returning false, not by throwing, and leaves
    // user and succeeded unchanged.
    if (name.getName() == null || pass == null) return false;

    // A new directory config is made from the type config on each login.
    BLdapConfig config = (BLdapConfig)typeConfig.make();
    user = config.authenticate(name.getName(), new String(pass));
    succeeded = user != null;
    return succeeded;
  }

  private BLdapTypeConfig typeConfig;
  protected static final Logger logger = Logger.getLogger("ldap");
  protected static final Lexicon lex = Lexicon.make("ldap");
}
