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

  public HttpServletRequest getRequest() { return request; }
  public HttpServletResponse getResponse() { return response; }

  private final HttpServletRequest request;
  private final HttpServletResponse response;
}
