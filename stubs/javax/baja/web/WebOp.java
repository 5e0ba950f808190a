// Stand-in for the station's web framework (javax.baja.web): one HTTP request and its response, as
// handed to a BWebServlet.
package javax.baja.web;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class WebOp
  extends javax.baja.naming.OrdTarget
{
  public WebOp(HttpServletRequest request, HttpServletResponse response)
  {
    this(request, response, null);
  }

  /** An op on the target the request's ord resolved to (it is also the op's base target). */
  public WebOp(HttpServletRequest request, HttpServletResponse response, javax.baja.naming.OrdTarget target)
  {
    super(target, target == null ? null : target.get());
    this.request = request;
    this.response = response;
    this.target = target;
  }

  public void setContentType(String type) { response.setContentType(type); }
  public java.io.OutputStream getOutputStream() throws java.io.IOException { return response.getOutputStream(); }

  public javax.baja.naming.OrdTarget getTarget() { return target; }
  public javax.baja.sys.BObject get() { return target == null ? null : target.get(); }
  private javax.baja.naming.OrdTarget target;

  /** The signed-in user the request is made for. */
  public javax.baja.user.BUser getUser() { return user; }
  public void setUser(javax.baja.user.BUser user) { this.user = user; }
  private javax.baja.user.BUser user;

  /** The writer of the response's body. */
  public java.io.PrintWriter getWriter() throws java.io.IOException { return response.getWriter(); }

  /** The web profile config of the request's user (set by who handles the request; none by default). */
  public BWebProfileConfig getProfileConfig() { return profileConfig; }
  public BWebProfileConfig getProfileConfig(javax.baja.sys.Context cx) { return profileConfig; }
  public void setProfileConfig(BWebProfileConfig config) { profileConfig = config; }
  private BWebProfileConfig profileConfig = new BWebProfileConfig();

  /** A parameter of the view (a parameter of the request), or the default. */
  public String getViewParameter(String name, String def)
  {
    String v = request == null ? null : request.getParameter(name);
    return v == null ? def : v;
  }

  /** The URI that gets the ord from this web server. */
  public String toUri(javax.baja.naming.BOrd ord) { return "/ord?" + ord; }

  public HttpServletRequest getRequest() { return request; }
  public HttpServletResponse getResponse() { return response; }

  private final HttpServletRequest request;
  private final HttpServletResponse response;
}
