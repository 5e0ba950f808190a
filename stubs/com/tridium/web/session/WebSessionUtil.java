// Stand-in for the station's web framework (com.tridium.web.session): finds the station session of a
// request, creating the HTTP session when there is none.
package com.tridium.web.session;

import javax.servlet.http.HttpServletRequest;

public final class WebSessionUtil
{
  private WebSessionUtil() {}

  /** The request's station session; the web server's session handler ties it to each HTTP session. */
  public static NiagaraWebSession getSession(HttpServletRequest req)
  {
    return (NiagaraWebSession)req.getSession(true).getAttribute(SESSION_ATTRIBUTE);
  }

  /** The request's station session; the HTTP session is made only when asked to; null when none. */
  public static NiagaraWebSession getSession(HttpServletRequest req, boolean create)
  {
    javax.servlet.http.HttpSession s = req.getSession(create);
    return s == null ? null : (NiagaraWebSession)s.getAttribute(SESSION_ATTRIBUTE);
  }

  /** The station session tied to an HTTP session, null when none is. */
  public static NiagaraWebSession getSession(javax.servlet.http.HttpSession session)
  {
    return (NiagaraWebSession)session.getAttribute(SESSION_ATTRIBUTE);
  }

  public static final String SESSION_ATTRIBUTE = "javax.baja.web.niagaraWebSession";
}
