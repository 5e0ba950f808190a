package com.tridium.saml.authnScheme;

import com.tridium.authn.NiagaraFailedLoginException;
import com.tridium.authn.NiagaraLoginModule;
import com.tridium.saml.rp.servlet.SAMLAuthenticationInfo;

import java.util.logging.Level;

import javax.baja.authn.AuthenticationUtil;
import javax.baja.util.Lexicon;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;

/**
 *
 * The SAMLLoginModule is used by the SAML authentication scheme to authenticate a user based on the provided SAML authentication info
 *
 */
public final class SAMLLoginModule
  extends NiagaraLoginModule
{

  ////////////////////////////////////////////////////////////////
  // javax.security.auth.spi.LoginModule Methods
  ////////////////////////////////////////////////////////////////
  
  /**
   * Method to try to log this user in.  This method is not
   * expected to specifically validate the credentials,
   * unless necessary, but only to indicate whether or not
   * this user has sufficient credentials to log in.
   * @return boolean indicating success
   */
  public boolean login()
    throws LoginException
  {
    // handle null callbackHandler
    if (callbackHandler == null)
    {
      // Without a handler there is no way to obtain SAML authentication info.
      throw new LoginException("CallbackHandler cannot be null for username and password login");
    }
    
    Callback[] callbacks = new Callback[1];
    // One SAMLCallback slot, which the handler fills with the session's SAML authentication info.
    callbacks[0] = new SAMLCallback();
    
    SAMLAuthenticationInfo samlAuthenticationInfo;
    
    try
    {
      // handle the callbacks.  We expect the CallbackHandler to set
      // the SAML authentication info of the current session
      callbackHandler.handle(callbacks);
      // A null result means the session has no SAML login, and login() returns false instead of
      // failing.
      samlAuthenticationInfo = ((SAMLCallback)callbacks[0]).getAuthenticationInfo();
      
      // if no authenticationInfo, then just return false
      if (samlAuthenticationInfo == null) { return false; }

    }
    catch (UnsupportedCallbackException uce)
    {
      String message = "Provided callback handler could not handle: " + uce.getCallback().toString();
      AuthenticationUtil.debug(Level.SEVERE, message, uce);
      throw new LoginException(message);
    }
    catch (Exception ioe)
    {
      String message = "Error handling callbacks:" + ioe.toString();
      AuthenticationUtil.debug(Level.SEVERE, message, ioe);
      // Any other failure, including IOException, becomes a LoginException so that callers see a
      // single failure type.
      throw new LoginException(message);
    }

    // validate credentials
    String username = samlAuthenticationInfo.getUsername();
    // The user is looked up by the username asserted in SAML; no password is checked here.
    user = getUserService().getUser(username);

    if (user != null && getUserService().canLogin(user))
    {
      // set flags and return true
      succeeded = true;
      
      // Only succeeded is set here; user keeps the looked-up user.
      return true;
    }

    // unknown user or user who cannot log in
    LoginException failedLogin;
    if (user != null && !getUserService().canLogin(user))
    {
      // Reached when the user exists but canLogin is false, which is reported with the lexicon's
      // locked-out message.
      failedLogin = new NiagaraFailedLoginException(user.getName(), Lexicon.make("saml").get("saml.exception.login.lockedOut"));
      user = null;
    }
    else if (user != null)
    {
      // Cannot be reached, because the branch above already covers every non-null user that fails
      // canLogin.
      failedLogin = new NiagaraFailedLoginException(user.getName(), "Login failed: Invalid username or password.");
      user = null;
    }
    else
    {
      // Unknown user; the message does not reveal whether the account exists.
      failedLogin = new FailedLoginException("Login failed: Invalid username or password.");
    }

    // always reject in case of error
    throw failedLogin;
  }
}
