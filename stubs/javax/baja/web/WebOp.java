// Stand-in for the station's web framework (javax.baja.web): one HTTP request and its response, as
// handed to a BWebServlet.
package javax.baja.web;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class WebOp
{
  public WebOp(HttpServletRequest request, HttpServletResponse response)
  {
    this.request = request;
    this.response = response;
  }

  /** An op on the target the request's ord resolved to. */
  public WebOp(HttpServletRequest request, HttpServletResponse response, javax.baja.naming.OrdTarget target)
  {
    this(request, response);
    this.target = target;
  }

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
