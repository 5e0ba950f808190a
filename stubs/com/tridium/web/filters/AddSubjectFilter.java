// Stand-in for the station's web framework (com.tridium.web.filters): one of the filters the web server
// puts before every servlet: the signed-in user of the request (its principal) is the current
// authenticated user of the thread while the request is served.
package com.tridium.web.filters;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

public class AddSubjectFilter
  implements Filter
{
  public void init(FilterConfig config) {}

  public void doFilter(ServletRequest req, ServletResponse resp, FilterChain chain) throws IOException, ServletException
  {
    java.security.Principal p = ((javax.servlet.http.HttpServletRequest)req).getUserPrincipal();
    javax.baja.user.BUser before = javax.baja.user.BUser.setCurrentAuthenticatedUser(p instanceof javax.baja.user.BUser ? (javax.baja.user.BUser)p : null);
    try { chain.doFilter(req, resp); }
    finally { javax.baja.user.BUser.setCurrentAuthenticatedUser(before); }
  }

  public void destroy() {}
}
