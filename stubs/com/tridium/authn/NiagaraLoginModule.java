// Stand-in for the station's sign-in framework (com.tridium.authn): the base of the schemes' JAAS login
// modules; a subclass's login() sets user and succeeded, commit() puts the user in the subject.
package com.tridium.authn;

import java.util.Map;
import javax.baja.user.BUser;
import javax.security.auth.Subject;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;

public abstract class NiagaraLoginModule
  implements LoginModule
{
  public void initialize(Subject subject, CallbackHandler callbackHandler, Map<String, ?> sharedState, Map<String, ?> options)
  {
    this.subject = subject;
    this.callbackHandler = callbackHandler;
  }

  public boolean commit() throws LoginException
  {
    if (!succeeded) return false;
    if (subject != null && user != null) subject.getPrincipals().add(user);
    return true;
  }

  public boolean abort() throws LoginException
  {
    succeeded = false;
    user = null;
    return true;
  }

  public boolean logout() throws LoginException
  {
    if (subject != null && user != null) subject.getPrincipals().remove(user);
    user = null;
    succeeded = false;
    return true;
  }

  /** The station's user service. */
  protected javax.baja.user.BUserService getUserService() { return (javax.baja.user.BUserService)javax.baja.sys.Sys.getService(javax.baja.user.BUserService.TYPE); }

  /** The user the last login authenticated, or null. */
  public BUser getUser() { return user; }

  protected Subject subject;
  protected CallbackHandler callbackHandler;
  protected BUser user;
  protected boolean succeeded;
}
