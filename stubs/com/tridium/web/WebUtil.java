// Stand-in for the web server's utilities (com.tridium.web.WebUtil): the URI of an ord on this server
// and whether a request may change a password (over HTTPS, when the web service asks for it).
package com.tridium.web;

import javax.baja.naming.BOrd;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.web.BWebService;
import javax.servlet.http.HttpServletRequest;

public final class WebUtil
{
  private WebUtil() {}

  /** Sends the error status with a plain message that tells nothing of the exception. */
  public static void sendSafeErrorToUser(javax.servlet.http.HttpServletResponse resp, int code, Exception e, Context cx)
    throws java.io.IOException
  {
    if (!resp.isCommitted()) resp.sendError(code, "Request failed");
  }

  /** The URI of the ord on this server: "/ord?" and the ord. */
  public static String toUri(Context cx, HttpServletRequest request, BOrd ord)
  {
    String s = ord.toString();
    if (s.startsWith("station:|")) s = s.substring("station:|".length());
    return "/ord?" + s;
  }

  /** A password may be changed over a secure request, or over any when the web service allows it. */
  public static boolean isPasswordChangeAllowed(HttpServletRequest request)
  {
    BWebService service = (BWebService)Sys.getService(BWebService.TYPE);
    if (service == null || !service.getRequireHttpsForPasswords()) return true;
    return request != null && request.isSecure();
  }

  /** Keeps the agents the profile lets its user see on the target (every agent without a profile). */
  public static class ProfileFilter extends javax.baja.agent.AgentFilter
  {
    public ProfileFilter(javax.baja.web.BIWebProfile profile, javax.baja.sys.BObject target)
    {
      this.profile = profile;
      this.target = target;
    }

    public boolean include(javax.baja.agent.AgentInfo agent) { return profile == null || profile.hasView(target, agent); }

    private final javax.baja.web.BIWebProfile profile;
    private final javax.baja.sys.BObject target;
  }
}
