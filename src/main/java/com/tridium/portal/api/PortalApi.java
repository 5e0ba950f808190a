/*
 * Sends XML requests to a licensing portal and returns the parsed XML replies, taking its settings
 * from the local brand properties. Each public query builds a req element whose path attribute
 * names the web-service endpoint, adds params or summary children, and hands it to post;
 * checkConnectivity uses get instead. Both open an HTTP connection inside a privileged block and
 * parse the reply. Callers then look for result elements in the reply. An error element, or a
 * failed element with an unexpected cause, becomes a PortalApiException, and a reply with no
 * results gives null. All state is static, and the brand properties are loaded once when the class
 * initializes.
 */
package com.tridium.portal.api;

import com.tridium.platform.license.BrandProps;
import com.tridium.sys.NreLib;

import java.net.HttpURLConnection;
import java.net.URL;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.license.Feature;
import javax.baja.sys.BModule;
import javax.baja.sys.Sys;
import javax.baja.util.Version;
import javax.baja.xml.XElem;
import javax.baja.xml.XParser;
import javax.baja.xml.XWriter;

/**
 * The portal API acts as a facade over all portal services.
 * 
 */
public class PortalApi
{
  /**
   * Runs during class initialization, before the static field initializers below. brandProps has
   * no initializer of its own, so the value set here stays. Giving that field an initializer such
   * as null would wipe it out after this block runs.
   */
  static
  {
    loadBrand();
  }

  public PortalApi()
  {

  }

/////////////////////////////////////////////////////////////////
// Constants
/////////////////////////////////////////////////////////////////

  /**
   * Local brand properties.
   */
  private static BrandProps brandProps;

  /** 
   * Default website for services.
   */
  public static final String DEFAULT_HOST = "https://licensing.example";

  /**
   * Default protocol for services.
   */
  public static final String DEFAULT_SCHEME = "http";

  /**
   * Default port for services.
   */
  public static final int DEFAULT_PORT = -1;

  /**
   * Module for portal API.
   */
  public static final BModule MODULE = Sys.loadModule("portalApi");

  /**
   * Version for portal API.
   */
  public static final Version VERSION = BModule.getClassVersion(PortalApi.class);

  /**
   * This host's identifier.
   */
  public static final String MY_HOST_ID = NreLib.getHostId();

  /**
   * Logger.
   */
  protected static final Logger log = Logger.getLogger("portalApi");

/////////////////////////////////////////////////////////////////
// WebService Messages
/////////////////////////////////////////////////////////////////

  private static XElem request(String name, String path)
  {
    // The path attribute is read back by PostPrivilegedAction as the URL path, and it is also
    // written out as part of the request body.
    XElem cmd = new XElem(name);
    cmd.addAttr("path", path);
    return cmd;
  }

  /**
   * Get the portal address from brand props, falling back
   * to the portal.host system property.
   */
  public static String getPortalAddress()
  {
    // Lookup order is the license.server brand property, then the portal.host system property,
    // then DEFAULT_HOST. The result may carry a scheme and a port, which the privileged actions
    // split off.
    String addr = brandProps.get("license.server", null);
    if (addr == null)
      addr = System.getProperty("portal.host", DEFAULT_HOST);
    return addr;
  }

  /**
   * Fetch the license files for a given host id, optionally
   * restricted to a brand and version.
   */
  public static XElem[] getLicenses(String hostId, String brand, Version version) throws Exception
  {
    XElem req = request("req", "/ws/license/api31/getByHostId");
    XElem params = new XElem("params");
    params.addAttr("hostId", hostId);
    params.addAttr("clientVersion", Sys.getBajaVersion().toString(2));
    // A null brand or version simply leaves that attribute out of params.
    if (brand != null)
      params.addAttr("brand", brand);
    if (version != null)
      params.addAttr("version", version.toString(2));
    req.addContent(params);      

    XElem resp = post(req);
    XElem[] licenseFileElems = resp.elems("licensefile");
    // With no licensefile elements, fall back to bare license elements; with none of those either,
    // decide between throwing and returning null.
    if (licenseFileElems.length == 0)
    {
      XElem[] licenses = resp.elems("license");
      
      if (licenses.length == 0)
      {
        XElem error = resp.elem("error");
        // An error element always throws, using its msg attribute.
        if (error != null)
          throw new PortalApiException(resp.elem("error").get("msg"));
        
        error = resp.elem("failed");
        // A failed element throws with its cause, except for the cause "No license found.", which
        // gives null just like a reply with neither element. A failed element with no cause reads
        // as the empty string and also throws.
        if (error != null && !"No license found.".equals(resp.elem("failed").get("cause", "")))
          throw new PortalApiException(resp.elem("failed").get("cause", ""));
        
        return null;
      }
      
      // create licensefile to combine all of the licenses together
      licenseFileElems = new XElem[1];
      // Bare licenses are moved rather than copied: each is removed from the reply and then added
      // to one synthetic licensefile. In this branch the result therefore always has length 1.
      licenseFileElems[0] = new XElem("licensefile");
      
      for (XElem license : licenses)
      {
        resp.removeContent(license);
        licenseFileElems[0].addContent(license);
      }
    }
    
    return licenseFileElems;
  }

  /**
   * Posts copies of the caller's summary elements to the getUpdates endpoint. It then flattens the
   * license children of every returned licensefile into one array.
   */
  public static XElem[] getLicenseUpdates(XElem[] summaries) throws Exception
  { 
    XElem req = request("req", "/ws/license/api31/getUpdates");
    for (XElem summary : summaries) {
      req.addContent(summary.copy());
    }
    List<XElem> licenseUpdates = new ArrayList<>();
    XElem[] licenseFiles = post(req).elems("licensefile");
    for (XElem licenseFile : licenseFiles)
    {
      XElem[] licenses = licenseFile.elems("license");
      Collections.addAll(licenseUpdates, licenses);
    }
    return licenseUpdates.toArray(new XElem[1]) ;
  }
  
  /**
   * Sends the same request to the same endpoint as getLicenseUpdates. It returns the reply's
   * certificate elements directly, without the error checks the other queries make.
   */
  public static XElem[] getCertificateUpdates(XElem[] summaries) throws Exception
  {    
    XElem req = request("req", "/ws/license/api31/getUpdates");
    for (XElem summary : summaries) {
      req.addContent(summary.copy());
    }
    return post(req).elems("certificate");
  }

  /**
   * Fetch what certificates exist for a given host id and the
   * local brand.  Returns an array of <certificate> elements.  
   */
  public static XElem[] getCertificates(String hostId) throws Exception {
    // getLocalBrandId may return null, in which case the request carries no brand attribute.
    return getCertificates(hostId, getLocalBrandId());
  }

  /**
   * Fetch what certificates exist for a given host id and the given brand.
   * Returns an array of <certificate> elements.  
   */
  public static XElem[] getCertificates(String hostId, String brand) throws Exception {    
    XElem req = request("req", "/ws/license/api31/getCertsByHostId");
    XElem params = new XElem("params");
    params.addAttr("hostId", hostId); 
    if (brand != null)      
      params.addAttr("brand", brand);   
    req.addContent(params);               

    XElem resp = post(req);
    XElem[] certs = resp.elems("certificate");
    // With no certificates, an error element throws with its msg; otherwise null means none were
    // found.
    if (certs == null || certs.length == 0)
    {
      XElem error = resp.elem("error");
      if (error != null)
        throw new PortalApiException(resp.elem("error").get("msg"));
      else
        return null;
    }       

    return certs;
  }
  
  public static XElem getCertificate(String vendor) throws Exception
  {
    // Only the first certificate in the reply is returned, or null when there is none and no
    // error.
    XElem req = request("req", "/ws/license/api31/getCertByVendor");
    XElem params = new XElem("params");
    params.addAttr("vendor",vendor);
    req.addContent(params);           
    
    XElem resp = post(req);
    XElem[] certs = resp.elems("certificate");
    
    if (certs == null || certs.length == 0)
    {
      XElem error = resp.elem("error");
      if (error != null)
        throw new PortalApiException(resp.elem("error").get("msg"));
      else
        return null;
    }
    
    return certs[0];
  }
  
  public static XElem[] getCertificates(String[] vendors) throws Exception
  {
    // Null or empty input returns null without contacting the portal.
    if(vendors==null || vendors.length == 0)
      return null;
    
    XElem req = request("req", "/ws/license/api31/getCertsForVendors");
    XElem params = new XElem("params");
    
    for(String vendor :vendors)
    {
      // Each vendor becomes its own vendor child with a name attribute, so all vendors are fetched
      // in one request.
      XElem vendorElem = new XElem("vendor");
      vendorElem.setAttr("name", vendor);
      params.addContent(vendorElem);
    }
    
    req.addContent(params);           
    
    XElem resp = post(req);
    XElem[] certs = resp.elems("certificate");
    
    if (certs == null || certs.length == 0)
    {
      XElem error = resp.elem("error");
      if (error != null)
        throw new PortalApiException(resp.elem("error").get("msg"));
      else
        return null;
    }
    
    return certs;
  }

  /**
   * Check if a portal connection can be established.
   */
  public static boolean checkConnectivity()
  {
    try
    {
      // Any exception counts as unreachable, whether it comes from connecting, from an HTTP error
      // status when the input stream opens, or from parsing the reply.
      PortalApi.get("/ws/license/api31/ping");
      return true;
    }
    catch (Exception ex)
    {
      return false;
    }
  }
  
  /**
   * Do an HTTP GET to the specific resource
   */
  protected static XElem get(String uri) throws Exception
  {
    try
    {
      // doPrivileged runs the request with this code's own permissions rather than its callers'. A
      // checked exception thrown inside arrives wrapped and is unwrapped below, so callers see the
      // original.
      return AccessController.doPrivileged(new GetPrivilegedAction(uri));
    } catch (PrivilegedActionException ex) {
      throw ex.getException();
    }
  }
  
  /**
   * Does a plain GET of uri against the portal address, splitting the address exactly as
   * PostPrivilegedAction does.
   */
  private static class GetPrivilegedAction implements PrivilegedExceptionAction<XElem>
  { 
    private GetPrivilegedAction(String uri)
    {
      this.uri = uri;
    }

    public XElem run() throws Exception
    {
      String address = getPortalAddress();

      String scheme = DEFAULT_SCHEME;
      // Without "://" the scheme stays http, and without a colon after it the port stays -1, which
      // URL treats as the scheme's default port. For example, "host:8443" gives scheme http, host
      // "host" and port 8443. A non-numeric port makes parseInt throw NumberFormatException.
      int endScheme = address.indexOf("://");
      if (endScheme != -1)
      {
        scheme = address.substring(0, endScheme);
        address = address.substring(endScheme + 3);
      }

      int port = DEFAULT_PORT;
      int colon = address.indexOf(':');
      if (colon != -1)
      {
        port = Integer.parseInt(address.substring(colon + 1));
        address = address.substring(0, colon);
      }

      URL url = new URL(scheme, address, port, uri);
      HttpURLConnection conn = (HttpURLConnection) url.openConnection();
      conn.setConnectTimeout(30000);

      // Opening the input stream sends the request. The whole reply is parsed before the
      // connection is released.
      XElem resp = XParser.make(conn.getInputStream()).parse(true);
      conn.disconnect();

      return resp;
    }

    private final String uri;
  }

  /**
   * Do an HTTP POST of the specified request and return
   * the response.
   */
  protected static XElem post(XElem req) throws Exception
  {
    try
    {
      // Same privileged wrapping and exception unwrapping as get.
      return AccessController.doPrivileged(new PostPrivilegedAction(req));
    }
    catch (PrivilegedActionException ex)
    {
      throw ex.getException();
    }
  }

  private static class PostPrivilegedAction implements PrivilegedExceptionAction<XElem>
  {

    private PostPrivilegedAction(XElem req)
    {
      this.req = req;
    }

    public XElem run() throws Exception
    {
      // At FINER level, the request and then the response are dumped.
      if (log.isLoggable(Level.FINER))
      {
        log.finer("Request:");
        req.dump();
      }

      String address = getPortalAddress();

      String scheme = DEFAULT_SCHEME;
      int endScheme = address.indexOf("://");
      if (endScheme != -1)
      {
        scheme = address.substring(0, endScheme);
        address = address.substring(endScheme + 3);
      }

      int port = DEFAULT_PORT;
      int colon = address.indexOf(':');
      if (colon != -1)
      {
        port = Integer.parseInt(address.substring(colon + 1));
        address = address.substring(0, colon);
      }

      // The URL path comes from the path attribute that request() set on the element.
      URL url = new URL(scheme, address, port, req.get("path"));
      HttpURLConnection conn = (HttpURLConnection) url.openConnection();
      conn.setConnectTimeout(30000);

      conn.setDoInput(true);
      // Enabling output makes HttpURLConnection send a POST, with the XML written below as its
      // body. Caching is turned off so each call goes to the portal.
      conn.setDoOutput(true);
      conn.setUseCaches(false);
      conn.setRequestProperty("Content-Type", "text/xml");

      XWriter xOut = new XWriter(conn.getOutputStream());
      req.write(xOut);
      // Flushing before reading the input stream ensures the whole request body is sent before the
      // reply is awaited.
      xOut.flush();

      XElem resp = XParser.make(conn.getInputStream()).parse(true);
      conn.disconnect();

      if (log.isLoggable(Level.FINER))
      {
        log.finer("Response:");
        resp.dump();
      }
      return resp;
    }

    private final XElem req;
  }
  
/////////////////////////////////////////////////////////////////
// BrandProps
/////////////////////////////////////////////////////////////////  

  public static String brandGet(String key, String def)
  {
    return brandProps.get(key, def);
  }
    
  public static boolean brandGet(String key, boolean def)
  {
    // Only the exact string "true" gives true, so a stored "TRUE" or "yes" reads as false.
    return brandProps.get(key, (def ? "true" : "false")).equals("true");
  }

  public static int brandGet(String key, int def)
  {
    // A stored value that is not a decimal int makes parseInt throw NumberFormatException instead
    // of falling back to def.
    return Integer.parseInt(brandProps.get(key, Integer.toString(def)));
  }

  public static String[] getBrandKeys()
  {
    return brandProps.getKeys();
  } 
  
  private static void loadBrand()
  {    
    brandProps = BrandProps.getLocalInstance();
  }
  
  public static String getLocalBrandId()
  {
    // The brandId of a licensed tridium brand feature takes precedence over the brand.id brand
    // property. If both are missing, the result is null.
    Feature[] features = Sys.getLicenseManager().getFeatures();
    for (Feature feature : features)
    {
      if (feature.getVendorName().equals("tridium") && feature.getFeatureName().equals("brand"))
        return feature.get("brandId");
    }

    return brandProps.get("brand.id", null);
  }
}
