// Stand-in for the station's web framework (javax.baja.web.servlets): marks a servlet that answers
// without a login.
package javax.baja.web.servlets;

public interface UnauthenticatedServlet
{
}
