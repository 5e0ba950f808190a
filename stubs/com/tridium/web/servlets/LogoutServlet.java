// Stand-in for the station's web framework (com.tridium.web.servlets): logs the session out and goes to
// the login page.
package com.tridium.web.servlets;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.tridium.web.session.NiagaraWebSession;
import com.tridium.web.session.WebSessionUtil;

public class LogoutServlet
  extends HttpServlet
{
  protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException
  {
    NiagaraWebSession session = WebSessionUtil.getSession(req);
    if (session != null)
    {
      session.setAttribute("isManualLogout", Boolean.TRUE);
      session.invalidate();
    }
    resp.sendRedirect("/login");
  }
}
