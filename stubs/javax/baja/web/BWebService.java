// Stand-in for the station's web framework (javax.baja.web): the web service. It holds the web server
// (a child BWebServer) and the settings the server reads; a changed setting is handed on to the server.
package javax.baja.web;

import javax.baja.naming.BOrd;
import javax.baja.sys.BAbstractService;
import javax.baja.sys.BComponent;
import javax.baja.sys.BString;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

import com.tridium.web.BHostnameRedirectSettings;

public class BWebService
  extends BAbstractService
{
  public static final Property httpEnabled = newProperty(0, true, null);
  public boolean getHttpEnabled() { return getBoolean(httpEnabled); }

  public static final Property httpPort = newProperty(0, new BServerPort(80), null);
  public BServerPort getHttpPort() { return (BServerPort)get(httpPort); }

  public static final Property httpsEnabled = newProperty(0, false, null);
  public boolean getHttpsEnabled() { return getBoolean(httpsEnabled); }

  public static final Property httpsPort = newProperty(0, new BServerPort(443), null);
  public BServerPort getHttpsPort() { return (BServerPort)get(httpsPort); }

  public static final Property httpsOnly = newProperty(0, false, null);
  public boolean getHttpsOnly() { return getBoolean(httpsOnly); }

  public static final Property httpsMinProtocol = newProperty(0, BString.make("TLSv1.2"), null);
  public BString getHttpsMinProtocol() { return (BString)get(httpsMinProtocol); }

  public static final Property cipherSuiteGroup = newProperty(0, BCipherSuiteGroup.DEFAULT, null);
  public BCipherSuiteGroup getCipherSuiteGroup() { return (BCipherSuiteGroup)get(cipherSuiteGroup); }
  /** Sets the group of cipher suites the TLS server offers. */
  public void setCipherSuiteGroup(javax.baja.security.crypto.BTlsCipherSuiteGroup v) { set(cipherSuiteGroup, BCipherSuiteGroup.make(javax.baja.nre.security.TlsCipherSuiteGroup.valueOf(v.getTag())), null); }

  public static final Property httpsCert = newProperty(0, "tridium", null);
  public String getHttpsCert() { return getString(httpsCert); }
  public void setHttpsCert(String v) { setString(httpsCert, v, null); }
  /** Sets the lowest TLS version HTTPS accepts (kept as the version's tag). */
  public void setHttpsMinProtocol(javax.baja.security.crypto.BSslTlsEnum v) { set(httpsMinProtocol, BString.make(v.getTag()), null); }

  public static final Property requireHttpsForPasswords = newProperty(0, true, null);
  public boolean getRequireHttpsForPasswords() { return getBoolean(requireHttpsForPasswords); }

  public static final Property rememberUserIdCookie = newProperty(0, true, null);
  public boolean getRememberUserIdCookie() { return getBoolean(rememberUserIdCookie); }

  public static final Property gzipEnabled = newProperty(0, true, null);
  public boolean getGzipEnabled() { return getBoolean(gzipEnabled); }

  public static final Property logFileDirectory = newProperty(0, BOrd.make("file:^^webLogs"), null);
  public BOrd getLogFileDirectory() { return (BOrd)get(logFileDirectory); }

  public static final Property hostnameRedirectSettings = newProperty(0, new BHostnameRedirectSettings(), null);
  public BHostnameRedirectSettings getHostnameRedirectSettings() { return (BHostnameRedirectSettings)get(hostnameRedirectSettings); }

  public static final Property webStartConfig = newProperty(0, new BWebStartConfig(), null);
  public BWebStartConfig getWebStartConfig() { return (BWebStartConfig)get(webStartConfig); }

  public static final Property xFrameOptions = newProperty(0, "SAMEORIGIN", null);
  public static final Property loginTemplate = newProperty(0, "", null);
  public static final Property clientEnvironments = newProperty(0, "", null);
  public static final Property showStackTrace = newProperty(0, false, null);
  public boolean getShowStackTrace() { return getBoolean(showStackTrace); }
  public static final Property appletModuleCachingType = newProperty(0, "host", null);

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BWebService.class);

  /** The web server: the first BWebServer child. */
  public BWebServer getWebServer()
  {
    BWebServer[] servers = getChildren(BWebServer.class);
    return servers.length == 0 ? null : servers[0];
  }

  public void changed(Property property, Context context)
  {
    super.changed(property, context);
    BWebServer server = getWebServer();
    if (isRunning() && server != null) server.webServiceConfigurationChanged(property, context);
  }

  /** Registers with the server every running servlet of the station. */
  void registerRunningServlets(BWebServer server)
  {
    registerIn(Sys.getStation(), server);
  }

  private static void registerIn(BComponent c, BWebServer server)
  {
    if (c == null) return;
    if (c instanceof BWebServlet && c.isRunning()) server.register((BWebServlet)c);
    for (BComponent child : c.getChildComponents()) registerIn(child, server);
  }
}
