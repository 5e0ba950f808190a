package com.tridium.clientCertAuth;

import com.tridium.authn.NiagaraFailedLoginException;
import com.tridium.authn.NiagaraLoginModule;

import java.security.cert.X509Certificate;
import java.util.logging.Level;

import javax.baja.authn.AuthenticationUtil;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;

/**
 * The <code>ClientCertLoginModule</code> class provides a login module for performing
 * client certificate authentication. This login module obtains the required
 * information (username and certificate) from the callback handler and checks
 * the certificate provided by the client for validation.
 *
 */
public class ClientCertLoginModule
  extends NiagaraLoginModule
{
  /**
   * Attempts to authenticate the login request by checking the client 
   * certificate against what was configured for the user object as the 
   * certificate. No certificate path validation takes place here.
   */
  @Override
  public boolean login()
    throws LoginException
  {
    
    // The username and certificate come only from the callback handler, so login cannot continue
    // without one.
    if (callbackHandler == null)
    {
      throw new LoginException("CallbackHandler cannot be null for client cert login");
    }
    
    ClientCertCallback certCallback = new ClientCertCallback();
    Callback[] callbacks = new Callback[] { certCallback };
    String userName;
    X509Certificate clientCertificate;
    
    try
    {
      callbackHandler.handle(callbacks);
      // A handler that left the info unset causes a NullPointerException here, which the general
      // catch turns into a LoginException.
      userName = certCallback.getAuthenticationInfo().getUsername();
      clientCertificate = certCallback.getAuthenticationInfo().getClientCertificate();
    }
    catch (UnsupportedCallbackException e)
    {
      String msg = "Provided callback handler could not handle: " + e.getCallback().toString();
      AuthenticationUtil.debug(Level.SEVERE, msg, e);
      throw new LoginException (msg);
    }
    catch(Exception e)
    {
      String msg = "Error handling callbacks:" + e.toString();
      AuthenticationUtil.debug(Level.SEVERE, msg, e);
      throw new LoginException (msg);
    }
    
    // Requires a certificate, a username, an existing enabled user, and an exact match with the
    // configured certificate; the chain is not validated here.
    if (clientCertificate != null && userName != null)
    {
      try
      {
        user = getUserService().getUser(userName);
        if (user != null && user.getEnabled())
        {
          // Failure to cast or validate is swallowed and reported as the generic failed login
          // below.
          BClientCertAuthenticator authenticator = (BClientCertAuthenticator)user.getAuthenticator();
          authenticator.validate(clientCertificate);
          succeeded = true;
          return true;
        }
      }
      catch (Exception e) {} // continue on to throw error below
    }
    
    // the error doesn't matter, so don't bother logging
    LoginException failure;
    // Named failure when the user exists; user is reset to null so a failed login leaves no user.
    if (user != null)
    {
      failure = new NiagaraFailedLoginException(user.getName (), "Login failed: Invalid username or password.");
      user = null;
    }
    else
    {
      // The same text is used whether or not the user exists, so the message does not reveal which
      // usernames are valid.
      failure = new FailedLoginException("Login failed: Invalid username or password.");
    }
    throw failure;
  }
}
