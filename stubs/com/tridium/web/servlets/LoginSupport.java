// Stand-in for the station's web framework (com.tridium.web.servlets): shared steps of the login pages:
// the remembered user name, the chosen scheme, and starting a new session for a login.
package com.tridium.web.servlets;

import javax.baja.authn.BAuthenticationScheme;
import javax.baja.sys.Sys;
import javax.baja.user.BUserService;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import com.tridium.web.CookieUtil;
import com.tridium.web.session.NiagaraWebSession;
import com.tridium.web.session.WebSessionUtil;

public final class LoginSupport
{
  private LoginSupport() {}

  /** Takes the remembered user name of the niagara_userid cookie into a session that has none yet. */
  public static void handleUsernameCookie(HttpServletRequest req, HttpServletResponse resp)
  {
    Cookie cookie = CookieUtil.getCookieFromName(req, "niagara_userid");
    if (cookie == null || cookie.getValue().isEmpty()) return;
    NiagaraWebSession session = WebSessionUtil.getSession(req);
    if (session != null && session.getAttribute("username") == null) session.setAttribute("username", cookie.getValue());
  }

  /** The scheme picked for this login: the session's, else the scheme of the session's user name. */
  public static BAuthenticationScheme getSelectedAuthenticationScheme(NiagaraWebSession session)
  {
    BAuthenticationScheme scheme = session.getAttribute("authenticationScheme");
    if (scheme != null) return scheme;
    String username = session.getAttribute("username");
    BUserService users = (BUserService)Sys.getService(BUserService.TYPE);
    return username == null ? null : users.getAuthenticationSchemeForUser(username);
  }

  /**
   * Ends the request's session and starts a new one, so that nothing of the old one carries into the
   * login; the new session keeps the page to go back to.
   */
  public static NiagaraWebSession recreateSession(HttpServletRequest req, HttpServletResponse resp, String originUri)
  {
    HttpSession old = req.getSession(false);
    if (old != null)
    {
      NiagaraWebSession oldSession = (NiagaraWebSession)old.getAttribute(WebSessionUtil.SESSION_ATTRIBUTE);
      if (oldSession != null) oldSession.invalidate();
      else old.invalidate();
    }
    NiagaraWebSession session = WebSessionUtil.getSession(req);
    if (originUri != null) session.setAttribute("originURI", originUri);
    return session;
  }
}
