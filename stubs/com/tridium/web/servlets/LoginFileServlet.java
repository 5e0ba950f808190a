// Stand-in for the station's web framework (com.tridium.web.servlets): the files of the login page
// (styles, images); the stand-in has none.
package com.tridium.web.servlets;

import java.io.IOException;

import javax.baja.web.servlets.UnauthenticatedServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class LoginFileServlet
  extends UnauthenticatedServlet
{
  protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException
  {
    resp.sendError(HttpServletResponse.SC_NOT_FOUND);
  }
}
