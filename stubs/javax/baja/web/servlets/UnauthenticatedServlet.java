// Stand-in for the station's web framework (javax.baja.web.servlets): the base of a servlet that
// answers without a login (the web server lets its requests through unauthenticated).
package javax.baja.web.servlets;

import javax.servlet.http.HttpServlet;

public abstract class UnauthenticatedServlet
  extends HttpServlet
{
}
