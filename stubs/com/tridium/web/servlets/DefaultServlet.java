// Stand-in for the station's web framework (com.tridium.web.servlets): the servlet of the site's fixed
// files; the stand-in has robots.txt (no robots) and no icon.
package com.tridium.web.servlets;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DefaultServlet
  extends HttpServlet
{
  protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException
  {
    if (req.getRequestURI().endsWith("/robots.txt"))
    {
      resp.setContentType("text/plain");
      resp.getWriter().write("User-agent: *\nDisallow: /\n");
    }
    else
    {
      resp.setStatus(HttpServletResponse.SC_NO_CONTENT);
    }
  }
}
