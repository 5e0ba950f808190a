/*
 * Migrates a WebService element in two passes that share state through instance fields.
 * convertXElem walks the child property elements. It records the plain port numbers, the cipher
 * strength choice and the log setting, drops properties that have no new counterpart, and clears
 * the readonly and hidden flags on the https properties. convertComplex then applies the recorded
 * values to the decoded BWebService and adds a Jetty web server if none is present. convertXElem
 * must therefore run on the same instance first; otherwise the field defaults are applied.
 */
package com.tridium.migrator.jetty;

import com.tridium.jetty.BJettyWebServer;
import com.tridium.migrator.baja.BRestrictedServiceConverter;

import java.util.ArrayList;
import java.util.List;

import javax.baja.io.ValueDocDecoder;
import javax.baja.migration.BIBogElementConverter;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.security.crypto.BTlsCipherSuiteGroup;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.Version;
import javax.baja.web.BWebService;
import javax.baja.xml.XElem;

/**
 *
 * Converts WebService.
 *
 */
@NiagaraType
public class BWebServiceConverter
    extends BObject
    implements BIBogElementConverter
{
  @Override
  public Type getType()
  {
    return TYPE;
  }
  public static final Type TYPE = Sys.loadType(BWebServiceConverter.class);

  /**
   * The only type spec this converter reports through getConvertTypes.
   */
  private static final List<String> convertTypes = new ArrayList<>();
  static
  {
    convertTypes.add("web:WebService");
  }

  @Override
  public List<String> getConvertTypes()
  {
    return convertTypes;
  }

  @Override
  public XElem convertXElem(XElem x, String typeSpecName, Version sourceVersion) throws Exception
  {
    XElem[] kids = x.elems();
    for (XElem kid : kids)
    {
      // Children without an "n" attribute get "-", which matches no case, so they are left
      // untouched.
      String name = kid.get("n", "-");
      switch (name)
      {
        case "logFileEnabled":
          logFileEnabled = kid.getb("v", false);
          break;
        case "httpsMinProtocol":
          // Reset the minimum protocol to TLSv1
          kid.setAttr("v", "tlsv1");
          break;
        case "httpPort":
          // A type ending in ":ServerPort" means the property is already in the newer form, and -1
          // tells convertComplex to keep the decoded value. Otherwise the plain integer is
          // recorded (80 if "v" is missing) and the element is removed so convertComplex can set
          // it on the new port object.
          if (kid.get("t", "null").endsWith(":ServerPort"))
          {
            httpPort = -1;
          }
          else
          {
            httpPort = kid.geti("v", 80);
            x.removeContent(kid);
          }
          break;
        case "httpsPort":
          if (kid.get("t", "null").endsWith(":ServerPort"))
          {
            httpsPort = -1;
          }
          else
          {
            httpsPort = kid.geti("v", 443);
            x.removeContent(kid);
          }
          break;
        // Neither property has an equivalent, so both are dropped.
        case "tunnelingEnabled": // ignore, no migration
        case "authenticationScheme": // ignore, no migration
          x.removeContent(kid);
          break;
        case "requireStrongCipherSuites":
          // Defaults to true when "v" is missing, which later selects the recommended cipher suite
          // group.
          requireStrongCipherSuites = kid.getb("v", true);
          x.removeContent(kid);
          break;
      }
      // Clear the readonly and hidden flags on the https properties
      switch (name)
      {
        case "httpsPort":
        case "httpsEnabled":
        case "httpsOnly":
        case "httpsMinProtocol":
        case "httpsCert":
          fixFlags(kid);
          break;
      }
    }

    return x;
  }

  /**
   * Removes every 'r' and 'h' character from the flag string, so "rh" becomes "" and "rhx" becomes
   * "x". An absent or empty "f" is left as it is.
   */
  void fixFlags(XElem kid)
  {
    String f = kid.get("f", "");
    if (f.length() == 0)
    {
      return;
    }
    f = f.replace("r", "");
    f = f.replace("h", "");
    kid.setAttr("f", f);
  }

  @Override
  public void convertComplex(BComponent root,
                             ValueDocDecoder.ITypeResolver resolver,
                             BComplex toConvert,
                             Version sourceVersion)
  {
    // Any other complex passed in is ignored.
    if (!(toConvert instanceof BWebService))
      return;

    BRestrictedServiceConverter.checkRestrictedService(root, toConvert);

    BWebService webService = (BWebService)toConvert;

    // -1 means the source already held a ServerPort, so the decoded port is kept.
    if (httpPort != -1)
      webService.getHttpPort().setPublicServerPort(httpPort);

    if (httpsPort != -1)
      webService.getHttpsPort().setPublicServerPort(httpsPort);

    // Maps the recorded boolean onto one of two cipher suite groups.
    if (requireStrongCipherSuites)
      webService.setCipherSuiteGroup(BTlsCipherSuiteGroup.recommended);
    else
      webService.setCipherSuiteGroup(BTlsCipherSuiteGroup.supported);

    // A server is only added when none exists. Its NCSA log state follows logFileEnabled, which is
    // false if the property never appeared.
    if (webService.getWebServer() == null)
    {
      log.info("WebServiceConverter: adding JettyWebServer to component " + webService + " [" + webService.getType() + "]");
      BJettyWebServer jws = new BJettyWebServer();
      if (logFileEnabled)
      {
        log.info("Setting JettyWebServer NCSALog to enabled");
      }
      jws.getNCSALog().setEnabled(logFileEnabled);
      webService.add("JettyWebServer", jws);
    }
  }

  /**
   * Defaults used when convertXElem never saw the matching property.
   */
  private int httpPort = 80;
  private int httpsPort = 443;
  private boolean requireStrongCipherSuites = true;
  private boolean logFileEnabled;
}
