package com.tridium.jetty;

import com.tridium.authn.BAuthenticationService;
import com.tridium.web.session.NiagaraWebSession;
import com.tridium.web.session.WebSessionUtil;

import java.util.logging.Logger;

import javax.baja.authn.BAuthenticationScheme;
import javax.baja.security.AuthenticationException;
import javax.baja.sys.Sys;
import javax.baja.user.BUser;
import javax.baja.user.BUserService;
import javax.security.auth.callback.CallbackHandler;
import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;

import org.eclipse.jetty.security.DefaultIdentityService;
import org.eclipse.jetty.security.IdentityService;
import org.eclipse.jetty.security.LoginService;
import org.eclipse.jetty.server.UserIdentity;

/**
 * LoginService interface implementation
 *
 * Jetty web server will call the login method on this class, which authenticates
 * the user through the authentication service.
 */
final class NiagaraLoginService
  implements LoginService
{

  NiagaraLoginService(String realm)
  {
    this.name = realm;
    this.idService = new DefaultIdentityService();
  }

  /**
   * Get the name of the realm.
   */
  public String getName()
  {
    return name;
  }

  /**
   * Login using a servlet request.
   *
   * The callback handler and authentication scheme are taken from the web session.
   *
   * @param username The username used to login.
   * @param credentials The credentials used to login.
   * @param request The request to use for retrieving login information from.
   * @return The UserIdentity for the user being logged in, or null if there is no
   * username or authentication fails
   */
  public UserIdentity login(String username, Object credentials, ServletRequest request)
  {
    // no username, nothing to authenticate
    if (username == null)
      return null;

    BUserService userService = (BUserService) Sys.getService(BUserService.TYPE);

    NiagaraWebSession session = WebSessionUtil.getSession((HttpServletRequest) request);

    CallbackHandler handler = (CallbackHandler) session.getAttribute("callbackHandler");

    BAuthenticationScheme scheme = (BAuthenticationScheme) session.getAttribute("authenticationScheme");

    BUser user = userService.getUser(username);

    try
      {
      BAuthenticationService authnService = (BAuthenticationService) Sys.getService(BAuthenticationService.TYPE);
      user = authnService.authenticate(session, user, handler, scheme);
      }
    catch (AuthenticationException e)
      {
      if(e.getLoginFailureCause() != null)
        {
        session.setAttribute("loginFailureCause", e.getLoginFailureCause());
        }
      log.info(e.toString() + ": most likely a username/password mismatch");
      return null;
    }

    return new NiagaraUserIdentity(user);
  }

  /**
   * Validate a user identity.
   *
   * For our purposes, the fact that we got a user identity implies that the user was validated
   * earlier in the login method, so we can just return true here.
   *
   * @param user The user identity
   * @return Always returns TRUE
   */
  public boolean validate(UserIdentity user)
  {
    return true;
  }

  /**
   * Get the service responsible for over-seeing identity.
   */
  public IdentityService getIdentityService()
  {
    return idService;
  }

  public void setIdentityService(IdentityService service)
  {
    idService = service;
  }

  /**
   * Logout a user identity. Does nothing.
   */
  public void logout(UserIdentity user)
  {
  }

  private String name;
  private IdentityService idService;

  private static final Logger log = Logger.getLogger(BJettyWebServer.class.getName());
}
