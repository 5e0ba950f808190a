// Stand-in for the station's web framework (javax.baja.web): a servlet that is a station service. While
// it runs it is registered under its servlet name with the web server, which mounts it at /<name>;
// requests reach doGet/doPost through the javax.servlet adapter of getHttpServlet().
package javax.baja.web;

import java.io.IOException;

import javax.baja.sys.BAbstractService;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public abstract class BWebServlet
  extends BAbstractService
{
  public static final Property servletName = newProperty(0, "", null);
  public String getServletName() { return getString(servletName); }
  public void setServletName(String v) { setString(servletName, v, null); }

  /** False when the web server refused the name (bad or taken). */
  public static final Property validServletName = newProperty(Flags.READONLY | Flags.TRANSIENT, false, null);
  public boolean getValidServletName() { return getBoolean(validServletName); }
  public void setValidServletName(boolean v) { setBoolean(validServletName, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BWebServlet.class);

  public void serviceStarted() throws Exception
  {
    BWebServer server = webServer();
    if (server != null && server.isRunning()) server.register(this);
  }

  public void serviceStopped() throws Exception
  {
    BWebServer server = webServer();
    if (server != null) server.unregister(this);
  }

  /** A new servlet name is registered anew. */
  public void changed(Property property, Context context)
  {
    super.changed(property, context);
    BWebServer server = property == servletName && isRunning() ? webServer() : null;   // asked for only when it acts (not while a station boots)
    if (server != null)
    {
      server.unregister(this);
      server.register(this);
    }
  }

  /** Serves one request: GET to doGet, POST to doPost, any other method is refused (405). */
  public void service(WebOp op) throws Exception
  {
    switch (op.getRequest().getMethod())
    {
      case "GET": doGet(op); break;
      case "POST": doPost(op); break;
      default: op.getResponse().sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
    }
  }

  /** A fault the servlet cannot serve with: its status is fault, with the cause. */
  public void configFatal(String cause)
  {
    super.configFatal(cause);
    java.util.logging.Logger.getLogger(getType().getModuleName()).severe(getName() + " fault: " + cause);
  }

  public void doGet(WebOp op) throws Exception
  {
    op.getResponse().sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
  }

  public void doPost(WebOp op) throws Exception
  {
    op.getResponse().sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
  }

  /** The javax.servlet view of this servlet. */
  public HttpServlet getHttpServlet()
  {
    return new HttpServlet()
    {
      protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
      {
        try { BWebServlet.this.service(op(req, resp)); }
        catch (IOException | ServletException | RuntimeException e) { throw e; }
        catch (Exception e) { throw new ServletException(e); }
      }

      protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
      {
        try { BWebServlet.this.doGet(op(req, resp)); }
        catch (IOException | ServletException | RuntimeException e) { throw e; }
        catch (Exception e) { throw new ServletException(e); }
      }

      protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
      {
        try { BWebServlet.this.doPost(op(req, resp)); }
        catch (IOException | ServletException | RuntimeException e) { throw e; }
        catch (Exception e) { throw new ServletException(e); }
      }
    };
  }

  /** The op of a request, made for its signed-in user. */
  private static WebOp op(HttpServletRequest req, HttpServletResponse resp)
  {
    WebOp op = new WebOp(req, resp);
    if (req.getUserPrincipal() instanceof javax.baja.user.BUser) op.setUser((javax.baja.user.BUser)req.getUserPrincipal());
    return op;
  }

  private static BWebServer webServer()
  {
    BWebService service = (BWebService)Sys.findService(BWebService.TYPE).orElse(null);
    return service == null ? null : service.getWebServer();
  }
}
