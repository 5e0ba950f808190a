// Stand-in for the station's sign-in framework (com.tridium.authn): the authentication service. Its
// child components are the station's authentication schemes; it checks the credentials a login
// handler read against the user's authenticator.
package com.tridium.authn;

import java.util.ArrayList;
import java.util.List;

import javax.baja.authn.BAuthenticationScheme;
import javax.baja.authn.BPasswordAuthenticationScheme;
import javax.baja.security.AuthenticationException;
import javax.baja.security.BPasswordCache;
import javax.baja.sys.BAbstractService;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.user.BUser;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;

import com.tridium.web.session.NiagaraWebSession;

public class BAuthenticationService
  extends BAbstractService
  implements javax.baja.util.BIRestrictedComponent
{
  /** When true, a login uses only the scheme picked on the login page. */
  public static final Property strictAuthentication = newProperty(0, false, null);
  public boolean getStrictAuthentication() { return getBoolean(strictAuthentication); }

  /** The folder of the station's schemes; schemes added straight under the service count too. */
  public static final Property authenticationSchemes = newProperty(0, new BAuthenticationSchemeFolder(), null);
  public BAuthenticationSchemeFolder getAuthenticationSchemes() { return (BAuthenticationSchemeFolder)get(authenticationSchemes); }

  private BAuthenticationScheme[] schemes()
  {
    List<BAuthenticationScheme> list = new ArrayList<>(java.util.Arrays.asList(getChildren(BAuthenticationScheme.class)));
    list.addAll(java.util.Arrays.asList(getAuthenticationSchemes().getChildren(BAuthenticationScheme.class)));
    return list.toArray(new BAuthenticationScheme[0]);
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAuthenticationService.class);

  /** The scheme of that name (its slot name) among this service's schemes, or null. */
  public BAuthenticationScheme getAuthenticationScheme(String name)
  {
    for (BAuthenticationScheme s : schemes())
      if (s.getName().equals(name) || s.getSchemeName().equals(name)) return s;
    return null;
  }

  /** The schemes users may be given: all of this service's schemes. */
  public java.util.List<BAuthenticationScheme> getSupportedSchemes()
  {
    return new java.util.ArrayList<>(java.util.Arrays.asList(schemes()));
  }

  /** The scheme of that name among this service's schemes, or null. */
  public BAuthenticationScheme getScheme(String schemeName)
  {
    for (BAuthenticationScheme s : schemes())
      if (s.getSchemeName().equals(schemeName)) return s;
    return null;
  }

  /** A new list of the schemes whose users are checked elsewhere than by a station password. */
  public List<BAuthenticationScheme> getRemoteSchemes()
  {
    List<BAuthenticationScheme> list = new ArrayList<>();
    for (BAuthenticationScheme s : schemes())
      if (!(s instanceof BPasswordAuthenticationScheme)) list.add(s);
    return list;
  }

  /**
   * Asks the handler for the name and password it read and checks them against the user. On a
   * match the session is marked logged in and the user returned; else AuthenticationException.
   * A scheme with login modules of its own may be given no user: its modules find the user.
   */
  public BUser authenticate(com.tridium.session.NiagaraSession session, BUser user, CallbackHandler handler, BAuthenticationScheme scheme)
  {
    javax.security.auth.login.Configuration config = scheme == null ? null : scheme.getLoginConfiguration();
    if ((user == null && config == null) || handler == null) throw new AuthenticationException("Invalid Credentials");
    if (config != null)
    {
      // the scheme's own login modules check the credentials the handler gives them
      javax.security.auth.Subject subject = new javax.security.auth.Subject();
      try
      {
        javax.security.auth.login.LoginContext lc = new javax.security.auth.login.LoginContext(scheme.getSchemeName(), subject, handler, config);
        lc.login();
      }
      catch (javax.security.auth.login.LoginException e)
      {
        throw new AuthenticationException(e.getMessage());
      }
      BUser loggedIn = subject.getPrincipals(BUser.class).stream().findFirst().orElse(null);
      if (loggedIn == null || (user != null && !loggedIn.getName().equals(user.getName()))) throw new AuthenticationException("Invalid Credentials");
      if (session != null) session.doSetAuthenticated(loggedIn);
      return loggedIn;
    }
    NameCallback name = new NameCallback("username");
    PasswordCallback password = new PasswordCallback("password", false);
    try
    {
      handler.handle(new Callback[] { name, password });
    }
    catch (Exception e)
    {
      throw new AuthenticationException("Invalid Credential Type");
    }
    if (!user.getName().equals(name.getName()) || password.getPassword() == null ||
        !(user.getAuthenticator() instanceof BPasswordCache) ||
        !((BPasswordCache)user.getAuthenticator()).validate(new String(password.getPassword())))
    {
      throw new AuthenticationException("Invalid Credentials");
    }
    if (session != null) session.doSetAuthenticated(user);
    return user;
  }
}
