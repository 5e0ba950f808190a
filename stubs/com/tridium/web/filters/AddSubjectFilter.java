// Stand-in for the station's web framework (com.tridium.web.filters): one of the filters the web server
// puts before every servlet; the stand-in passes each request on unchanged.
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
    chain.doFilter(req, resp);
  }

  public void destroy() {}
}
