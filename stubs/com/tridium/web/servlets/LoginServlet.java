// Stand-in for the station's web framework (com.tridium.web.servlets): the login page: a form that posts
// the user name and password to j_security_check.
package com.tridium.web.servlets;

import java.io.IOException;

import javax.baja.web.servlets.UnauthenticatedServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class LoginServlet
  extends UnauthenticatedServlet
{
  protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException
  {
    resp.setContentType("text/html;charset=utf-8");
    resp.getWriter().write("<html><body>" +
      ("fail".equals(req.getParameter("auth")) ? "<p>Login failed</p>" : "") +
      "<form method='post' action='j_security_check'>" +
      "<input name='j_username'/><input name='j_password' type='password'/><input type='submit'/>" +
      "</form></body></html>");
  }
}
