// Stand-in for the station's web framework (com.tridium.web.filters): one of the filters the web server
// puts before every servlet: the request's Niagara context (attribute "niagara.context") is that of its
// signed-in user (its principal).
package com.tridium.web.filters;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

public class ContextFilter
  implements Filter
{
  public void init(FilterConfig config) {}

  public void doFilter(ServletRequest req, ServletResponse resp, FilterChain chain) throws IOException, ServletException
  {
    java.security.Principal p = ((javax.servlet.http.HttpServletRequest)req).getUserPrincipal();
    if (p instanceof javax.baja.user.BUser) req.setAttribute("niagara.context", new javax.baja.sys.BasicContext((javax.baja.user.BUser)p, javax.baja.sys.BFacets.NULL));
    chain.doFilter(req, resp);
  }

  public void destroy() {}
}
