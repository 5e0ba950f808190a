// Stand-in for the station's web framework (com.tridium.web.servlets): the first login step: it keeps the
// user name given and goes on to the login page, or, for a user of a single sign-on scheme, to the scheme's
// own login (the scheme is kept in the session for the security check).
package com.tridium.web.servlets;

import java.io.IOException;

import javax.baja.web.servlets.UnauthenticatedServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.tridium.web.session.NiagaraWebSession;
import com.tridium.web.session.WebSessionUtil;

public class PreloginServlet
  extends UnauthenticatedServlet
{
  protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException
  {
    String username = req.getParameter("j_username");
    NiagaraWebSession session = WebSessionUtil.getSession(req);
    if (username != null && session != null) session.setAttribute("username", username);
    // a user of a single sign-on scheme goes on to the scheme's own login
    javax.baja.user.BUserService users = javax.baja.user.BUserService.getService();
    javax.baja.authn.BAuthenticationScheme scheme = users == null || username == null ? null : users.getAuthenticationSchemeForUser(username);
    if (scheme instanceof javax.baja.authn.BSSOAuthenticationScheme && session != null)
    {
      session.setAttribute("ssoScheme", scheme);
      resp.sendRedirect(((javax.baja.authn.BSSOAuthenticationScheme)scheme).getLoginRedirectURL());
      return;
    }
    resp.sendRedirect("/login");
  }
}
