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

  public HttpServletRequest getRequest() { return request; }
  public HttpServletResponse getResponse() { return response; }

  private final HttpServletRequest request;
  private final HttpServletResponse response;
}
