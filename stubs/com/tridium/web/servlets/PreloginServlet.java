// Stand-in for the station's web framework (com.tridium.web.servlets): the first login step: it keeps the
// user name given and goes on to the login page.
package com.tridium.web.servlets;

import java.io.IOException;

import javax.baja.web.servlets.UnauthenticatedServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.tridium.web.session.NiagaraWebSession;
import com.tridium.web.session.WebSessionUtil;

public class PreloginServlet
  extends HttpServlet
  implements UnauthenticatedServlet
{
  protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException
  {
    String username = req.getParameter("j_username");
    NiagaraWebSession session = WebSessionUtil.getSession(req);
    if (username != null && session != null) session.setAttribute("username", username);
    resp.sendRedirect("/login");
  }
}
