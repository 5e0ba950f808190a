// Stand-in for the web module's CSRF check (javax.baja.web.CsrfUtil): a state-changing request must
// carry the token kept in its HTTP session, in the "x-niagara-csrfToken" header or the "csrfToken"
// parameter.
package javax.baja.web;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public final class CsrfUtil
{
  private CsrfUtil() {}

  /** Throws a SecurityException unless the request carries its session's token. */
  public static void verifyCsrfToken(HttpServletRequest req)
  {
    HttpSession session = req.getSession(false);
    Object expected = session == null ? null : session.getAttribute("csrfToken");
    String given = req.getHeader("x-niagara-csrfToken");
    if (given == null) given = req.getParameter("csrfToken");
    if (expected == null || !expected.equals(given))
      throw new SecurityException("Invalid CSRF token");
  }
}
