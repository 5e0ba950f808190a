// Stand-in for the host's mounting of a module's plain servlet (a javax.servlet HttpServlet that a
// module declares, which the framework serves under a path): a web servlet service whose property
// servletClass names the HttpServlet class; the web server serves it at /<servletName>.
// From the start program: add /Services chart standin.BServletMount, then set its servletClass and
// servletName.
package standin;

import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.web.BWebServlet;
import javax.servlet.http.HttpServlet;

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
    try { return (HttpServlet)Class.forName(getServletClass()).getDeclaredConstructor().newInstance(); }
    catch (ReflectiveOperationException e) { throw new IllegalStateException("cannot make servlet " + getServletClass(), e); }
  }
}
