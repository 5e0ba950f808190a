// Stand-in for the host's mounting of a module's plain servlet (a javax.servlet HttpServlet that a
// module declares, which the framework serves under a path): a web servlet service whose property
// servletClass names the HttpServlet class; the web server serves it at /<servletName> (asked there,
// at its own root, it gets no path info, as a servlet does).
// From the start program: add /Services chart standin.BServletMount, then set its servletClass and
// servletName.
package standin;

import java.io.IOException;

import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.web.BWebServlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

public class BServletMount
  extends BWebServlet
{
  public static final Property servletClass = newProperty(0, "", null);
  public String getServletClass() { return getString(servletClass); }
  public void setServletClass(String v) { setString(servletClass, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BServletMount.class);

  /** A new instance of the named servlet class. */
  public HttpServlet getHttpServlet()
  {
    HttpServlet servlet;
    try { servlet = (HttpServlet)Class.forName(getServletClass()).getDeclaredConstructor().newInstance(); }
    catch (ReflectiveOperationException e) { throw new IllegalStateException("cannot make servlet " + getServletClass(), e); }
    // the web server lets a servlet answer without a login by its class: such a one goes as it is
    if (servlet instanceof javax.baja.web.servlets.UnauthenticatedServlet) return servlet;
    return new HttpServlet()
    {
      public void init(ServletConfig config) throws ServletException { super.init(config); servlet.init(config); }
      public void destroy() { servlet.destroy(); }
      public void service(ServletRequest req, ServletResponse resp) throws ServletException, IOException
      {
        HttpServletRequest r = (HttpServletRequest)req;
        // the web server's context is mounted at /<servletName>, its servlet at "/*", which gives "/"
        boolean atRoot = "/".equals(r.getPathInfo()) && r.getRequestURI().equals(r.getContextPath());
        servlet.service(!atRoot ? r : new HttpServletRequestWrapper(r) { public String getPathInfo() { return null; } }, resp);
      }
    };
  }
}
