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
{
  /** When true, a login uses only the scheme picked on the login page. */
  public static final Property strictAuthentication = newProperty(0, false, null);
  public boolean getStrictAuthentication() { return getBoolean(strictAuthentication); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAuthenticationService.class);

  /** The scheme of that name among this service's schemes, or null. */
  public BAuthenticationScheme getScheme(String schemeName)
  {
    for (BAuthenticationScheme s : getChildren(BAuthenticationScheme.class))
      if (s.getSchemeName().equals(schemeName)) return s;
    return null;
  }

  /** A new list of the schemes whose users are checked elsewhere than by a station password. */
  public List<BAuthenticationScheme> getRemoteSchemes()
  {
    List<BAuthenticationScheme> list = new ArrayList<>();
    for (BAuthenticationScheme s : getChildren(BAuthenticationScheme.class))
      if (!(s instanceof BPasswordAuthenticationScheme)) list.add(s);
    return list;
  }

  /**
   * Asks the handler for the name and password it read and checks them against the user. On a
   * match the session is marked logged in and the user returned; else AuthenticationException.
   */
  public BUser authenticate(NiagaraWebSession session, BUser user, CallbackHandler handler, BAuthenticationScheme scheme)
  {
    if (user == null || handler == null) throw new AuthenticationException("Invalid Credentials");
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
