/*
 * Serves oBIX over HTTP inside a station. service(WebOp) checks the license and enabled state
 * first. It then hands SOAP paths to the SOAP utility and answers the fixed XSL, XSD and WSDL
 * paths directly. Any other URI is unescaped, resolved through the lobby, and then either encoded
 * for GET or decoded and dispatched for PUT and POST. SOAP calls arrive at service(SoapContext),
 * which resolves the href the same way and defers the work to an XElemTunnel that writes the oBIX
 * reply when the SOAP response is serialized. The XSD and XSL bytes are loaded once and shared by
 * all instances through static fields.
 */
package javax.baja.obix.driver;

import com.tridium.obix.util.ObixUtils;
import com.tridium.silk.SoapContext;
import com.tridium.silk.Soaplet;
import com.tridium.silk.SoapletUtil;
import com.tridium.silk.Wsdl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

import javax.baja.file.BIFile;
import javax.baja.license.Feature;
import javax.baja.license.LicenseException;
import javax.baja.naming.BOrd;
import javax.baja.naming.OrdTarget;
import javax.baja.naming.SlotPath;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.nre.util.TextUtil;
import javax.baja.obix.driver.lobby.BObixLobby;
import javax.baja.obix.io.ObixDecoder;
import javax.baja.obix.io.ObixEncoder;
import javax.baja.sys.BComplex;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.web.BWebServlet;
import javax.baja.web.WebOp;
import javax.baja.xml.XElem;
import javax.baja.xml.XParser;
import javax.baja.xml.XWriter;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * BObixServer is the servlet serving oBIX within a station.
 */
@NiagaraType
@NiagaraProperties
({
  // The servlet name, prefixed with '/', is the base path given to every ObixEncoder and to the
  // lobby in resolve.
  @NiagaraProperty(
    name = "servletName",
    type = "String",
    defaultValue = "obix",
    override = true,
    flags = 1
  ),
  @NiagaraProperty(
    name = "debug",
    type = "boolean",
    defaultValue = "false"
  ),
  @NiagaraProperty(
    name = "lobby",
    type = "obixDriver:ObixLobby",
    defaultValue = "new BObixLobby()",
    flags = 262
  ),
  @NiagaraProperty(
    name = "allowSessionReuse",
    type = "boolean",
    defaultValue = "false"
  )
})
public class BObixServer
  extends BWebServlet
  implements Soaplet
{
  //region Property "servletName"

  /**
   * Slot for the {@code servletName} property.
   */
  public static final Property servletName = newProperty(1, "obix",null);

  //endregion Property "servletName"

  //region Property "debug"

  /**
   * Slot for the {@code debug} property.
   * @see #getDebug
   * @see #setDebug
   */
  public static final Property debug = newProperty(0, false,null);

  /**
   * Get the {@code debug} property.
   * @see #debug
   */
  public boolean getDebug() { return getBoolean(debug); }

  /**
   * Set the {@code debug} property.
   * @see #debug
   */
  public void setDebug(boolean v) { setBoolean(debug,v,null); }

  //endregion Property "debug"

  //region Property "lobby"

  /**
   * Slot for the {@code lobby} property.
   * Lobby of the ObixServlet.
   * @see #getLobby
   * @see #setLobby
   */
  public static final Property lobby = newProperty(262, new BObixLobby(),null);

  /**
   * Get the {@code lobby} property.
   * Lobby of the ObixServlet.
   * @see #lobby
   */
  public BObixLobby getLobby() { return (BObixLobby)get(lobby); }

  /**
   * Set the {@code lobby} property.
   * Lobby of the ObixServlet.
   * @see #lobby
   */
  public void setLobby(BObixLobby v) { set(lobby,v,null); }

  //endregion Property "lobby"

  //region Property "allowSessionReuse"

  /**
   * Slot for the {@code allowSessionReuse} property.
   * @see #getAllowSessionReuse
   * @see #setAllowSessionReuse
   */
  public static final Property allowSessionReuse = newProperty(0, false,null);

  /**
   * Get the {@code allowSessionReuse} property.
   * @see #allowSessionReuse
   */
  public boolean getAllowSessionReuse() { return getBoolean(allowSessionReuse); }

  /**
   * Set the {@code allowSessionReuse} property.
   * @see #allowSessionReuse
   */
  public void setAllowSessionReuse(boolean v) { setBoolean(allowSessionReuse,v,null); }

  //endregion Property "allowSessionReuse"

  //region Type

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BObixServer.class);

  //endregion Type

////////////////////////////////////////////////////////////////////////
// Property Accessors
////////////////////////////////////////////////////////////////////////

  public BObixNetwork getObixNetwork()
  {
    // Unlike the folder's lookup, this searches the parent chain on every call without caching,
    // and returns null when no ancestor is a BObixNetwork.
    for(BComplex cur = getParent(); cur != null; cur = cur.getParent())
      if (cur instanceof BObixNetwork) return (BObixNetwork)cur;
    return null;
  }

  public String getServletPath()
  {
    return servletPath;
  }

  public String getSoapPath()
  {
    return soapPath;
  }

  public XElem getWsdl(WebOp cx)
    throws Exception
  {
    // The full request URL is used to derive both the schema import location and the SOAP address.
    // For a URL ending in "/obix/wsdl" with prefix P, servletUri is P, and the schema location is
    // P joined with "/obix/xsd" by ObixUtils.concat.
    String url = cx.getRequest().getRequestURL().toString();

    // The WSDL schema is parsed fresh from the module file on each call; it is not cached like the
    // XSD and XSL bytes.
    BOrd o = BOrd.make("module://obixDriver/com/tridium/obix/rsc/wsdl.xsd");
    BIFile f = (BIFile)o.resolve(this).get();
    XParser xin = XParser.make(new ByteArrayInputStream(f.read()));
    XElem wsdlSchema = xin.parse();

    wsdlSchema.addAttr("targetNamespace", "http://obix.org/ns/wsdl/1.0");

    XElem imp = wsdlSchema.elem("import");
    String servletUri = url.substring(0, url.lastIndexOf(getWsdlPath()));
    String xsdLoc = ObixUtils.concat(servletUri, getXsdPath());
    if (imp != null) imp.addAttr("schemaLocation", xsdLoc);

    // The SOAP address keeps everything before the first occurrence of "/obix" in the URL and
    // appends "/obix/soap".
    String soap = url.substring(0, url.indexOf(getServletPath()));
    soap += getSoapPath();
    Wsdl wsdl = new Wsdl("oBIX", "http://obix.org/ns/wsdl/1.0", soap);
    wsdl.addType(wsdlSchema);
    // XElemTunnel compares the SOAP body element name against read, write and invoke to choose
    // what to do.
    wsdl.addOperation("read", new XElem("obixRead"), new XElem("obix:obj"));
    wsdl.addOperation("write", new XElem("obixWrite"), new XElem("obix:obj"));
    wsdl.addOperation("invoke", new XElem("obixInvoke"), new XElem("obix:obj"));

    XElem ret = wsdl.getDocument();
    // Declares the obix prefix used by the "obix:obj" output elements of the three operations.
    ret.defineNs("obix", "http://obix.org/ns/schema/1.0");

    return ret;
  }

  public String getWsdlPath() { return wsdlPath; }
  public byte[] getXsd()
    throws Exception
  {
    // Locking on the path constant means concurrent first requests load the file only once. Later
    // calls return the same cached array, which is shared by every server instance through the
    // static field.
    synchronized (xsdPath)
    {
      if (xsd == null)
      {
        BOrd o = BOrd.make("module://obixDriver/com/tridium/obix/rsc/obix.xsd");
        BIFile f = (BIFile)o.resolve(this).get();
        xsd = f.read();
      }
    }
    return xsd;
  }
  public String getXsdPath()
  {
    return xsdPath;
  }

  public byte[] getXsl()
    throws Exception
  {
    // Same lazy, lock-guarded load as getXsd, caching the stylesheet bytes in a static field.
    synchronized (xslPath)
    {
      if (xsl == null)
      {
        BOrd o = BOrd.make("module://obixDriver/com/tridium/obix/rsc/obix.xsl");
        BIFile f = (BIFile)o.resolve(this).get();
        xsl = f.read();
      }
    }

    return xsl;

  }
  public String getXslPath()
  {
    return xslPath;
  }

////////////////////////////////////////////////////////////////////////
// ObixServlet
////////////////////////////////////////////////////////////////////////

  public OrdTarget resolve(String href, Context cx)
  {
    // Rewrites href shorthand before lobby resolution. For example, "/a/~b" becomes "/a/|obix:b"
    // and then "/a|obix:b".
    href = ObixUtils.replace(href, "~", "|obix:");
    href = ObixUtils.replace(href, "/|", "|");
    return getLobby().resolve(ObixUtils.resource('/'+getServletName(), href), cx);
  }

  /**
   * invoke a SOAP call.
   */
  public void service(SoapContext cx)
    throws Exception
  {
    // The first child of the SOAP body is the operation element, and its href selects the target.
    // Resolution happens before the trailing slash is added, so the slash only affects the base
    // href given to the encoder.
    XElem body = cx.getRequest().getBody().elem(0);
    String bodyName = body.name();
    String href = body.get("href");
    OrdTarget tgt = resolve(href, cx);

    if (!href.endsWith("/"))
      href = href + '/';

    // The operation element's first child is the payload for write and invoke. It stays null when
    // the element is empty.
    XElem input = null;
    if (body.contentSize() > 0)
      input = body.elem(0);

    // No oBIX work is done here; the tunnel performs it when the SOAP response entry is written.
    XElem res = new XElemTunnel(bodyName, this, tgt, href, input, cx);
    cx.getResponse().addEntry(res);

  }

  /**
   * service the web op.
   */
  public void service(WebOp op)
    throws Exception
  {

    // The network status is read before the try block, so it is evaluated even for requests later
    // refused as unlicensed.
    boolean netWorkDisabled = getObixNetwork().getStatus().isDisabled();
    HttpServletRequest req = op.getRequest();

    try
    {
      // Refusals return HTTP errors rather than oBIX documents: 403 when the export license is
      // missing, and 410 when the servlet or network is disabled.
      if (!licensed)
      {
        op.getResponse().sendError(HttpServletResponse.SC_FORBIDDEN, "Unlicensed oBIX Server");
        return;
      }

      if (!getEnabled() || netWorkDisabled)
      {
        op.getResponse().sendError(HttpServletResponse.SC_GONE, "oBIX Server Disabled");
        return;
      }

      ObixEncoder enc = null;
      String uri = req.getRequestURI();

      // if http 1.1, default to chunked encoding
      if (req.getProtocol().endsWith("1.1"))
        if ("false".equals(System.getProperty("obix.disableChunked", "false")))
          op.getResponse().setHeader("transfer-encoding", "chunked");

      // handle query string
      {
        // Because the query is appended here, a request for the XSL, XSD or WSDL path that carries
        // any query string no longer equals those paths and falls through to lobby resolution.
        String query = req.getQueryString();
        if (query != null) uri += '?' + query;
      }

      OutputStream out = null;
      InputStream in = null;
      try
      {
        // This uses a prefix match, so every URI under "/obix/soap" goes to SOAP handling. It is
        // checked before the body is read, leaving the request stream to the SOAP utility.
        if (uri.startsWith(getSoapPath()))
        {
          SoapletUtil.service(op, this);
          return;
        }

        // Any non-GET request body is buffered before output starts, so the decoder below reads
        // from memory whenever a content length was sent.
        final String method = TextUtil.toUpperCase(req.getMethod());
        final boolean isGet = "GET".equals(method);
        if (!isGet)
          in = getFullyReadInputStream(req);

        // The text/xml content type is set before the branches, so it also applies to the XSL and
        // XSD responses.
        op.setContentType("text/xml");
        out = op.getResponse().getOutputStream();

        if (uri.equalsIgnoreCase(getXslPath()))
        {
          out.write(getXsl());
          return;
        }

        if (uri.equalsIgnoreCase(getXsdPath()))
        {
          out.write(getXsd());
          return;
        }

        // The WSDL is served only for GET; a PUT or POST to the WSDL path is resolved like any
        // other URI.
        if (isGet && uri.equalsIgnoreCase(getWsdlPath()))
        {
          XWriter x = new XWriter(out);
          getWsdl(op).write(x);
          x.flush();
          return;
        }

        // The encoder's base is the request URL with a trailing slash, so relative hrefs in the
        // reply sit under the requested object.
        String str = req.getRequestURL().toString();
        if (!str.endsWith("/")) str = str + '/';
        enc = new ObixEncoder('/'+getServletName(), str, out);
        enc.setDebug(getDebug());

        XWriter w = enc.getWriter();

        // The stylesheet instruction points browsers at the XSL path served above.
        w.prolog();
        w.w("<?xml-stylesheet type='text/xsl' href='");
        w.w(getXslPath()).w("'?>\n");

        // These attributes declare the XML Schema instance namespace and pair the oBIX namespace
        // with the XSD path served above.
        Map<String,String> m = enc.attributes();
        m.put("xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
        m.put("xsi:schemaLocation", "http://obix.org/ns/schema/1.0" + ' ' + getXsdPath());

        boolean debug = getDebug();

        // Percent conversion runs first, over the whole URI. Virtual conversion then unescapes the
        // text after "|virtual:" a second time.
        uri = convertPercents(uri, debug);
        uri = convertVirtuals(uri, debug);

        final OrdTarget tgt = resolve(uri, op);
        if (isGet)
        {
          enc.encode(tgt);
        }
        else
        {
          // The document is parsed only if bytes are available. With a buffered body available()
          // is the remaining length; with an unknown length the raw stream may report 0, and then
          // nothing is parsed.
          ObixDecoder dec = new ObixDecoder(in, tgt);
          dec.setDebug(getDebug());
          // read and throw away all input stream
          int avail;
          if ((avail = in.available()) > 0)
            dec.getDocument();
          if ((avail = in.available()) > 0)
          {
            byte[] tmp = new byte[avail];
            while(in.read(tmp) > 0);
          }
          // The method was upper-cased earlier, so "put" and "post" also match. Any other non-GET
          // method throws, and the catch below reports it as an oBIX error.
          switch (method)
          {
            case "PUT" -> ObixUtils.serviceWrite(tgt, dec, enc);
            case "POST" -> ObixUtils.serviceInvoke(tgt, dec, enc);
            default -> throw new Exception("Unsupported HTTP method: " + method);
          }
        }

        enc.commit();

      }
      catch (Exception x)
      {
        // Failures, including those from SOAP handling, are reported as an oBIX error document. If
        // the encoder did not exist yet, one is built exactly as above.
        if (out == null) out = op.getResponse().getOutputStream();
        if (enc == null)
        {
          String str = req.getRequestURL().toString();
          if (!str.endsWith("/")) str = str + '/';
          enc = new ObixEncoder('/'+getServletName(), str, out);
          enc.setDebug(getDebug());
        }

        enc.encode(x);
        enc.commit();
      }

    }
    finally
    {
      // This runs on every exit, including the 403 and 410 returns. A request carrying an
      // Authorization header ends its session unless reuse is allowed; otherwise the session
      // timeout is reset.
      String authHdr = req.getHeader("Authorization");
      if (authHdr != null && !getAllowSessionReuse())
        req.getSession(/* create= */false).invalidate();
      else
        req.getSession(/* create= */false).setMaxInactiveInterval((int)getMaxInactiveInterval().getSeconds());
    }
  }

  // A content length of -1 means the length is unknown, so the raw stream is returned unbuffered.
  // Otherwise exactly that many bytes are read in chunks of up to 8192; for 20000 bytes that is
  // 8192, 8192, then 3616. A stream that ends early raises EOFException.
  public InputStream getFullyReadInputStream(HttpServletRequest req)
    throws Exception
  {
    if (req.getContentLength() == -1)
      return req.getInputStream();
    else
    {
      InputStream dataIn = req.getInputStream();
      ByteArrayOutputStream buffer = new ByteArrayOutputStream();
      byte[] chunk = new byte[8192];
      int remaining = req.getContentLength();
      while (remaining > 0)
      {
        int n = dataIn.read(chunk, 0, Math.min(chunk.length, remaining));
        if (n < 0) throw new EOFException();
        buffer.write(chunk, 0, n);
        remaining -= n;
      }
      return new ByteArrayInputStream(buffer.toByteArray());
    }
  }

////////////////////////////////////////////////////////////////
// BWebServlet
////////////////////////////////////////////////////////////////

  /**
   * Checks the export license of the network's feature.
   */
  @Override
  public void serviceStarted()
    throws Exception
  {
    // The export flag of the network's license feature defaults to false when absent. A
    // LicenseException also clears the flag and marks the server fatal before being rethrown.
    super.serviceStarted();
    try
    {
      Feature feature = getObixNetwork().getLicenseFeature();
      licensed = feature.getb("export", false);
      if (!licensed)
      {
        configFatal("Server not licensed");
      }
    }
    catch (LicenseException x)
    {
      licensed = false;
      configFatal( "Server not licensed");
      throw x;
    }
  }

  /**
   *  Correct any percent-escaped chars in uri.
   */
  private static String convertPercents(String uri, boolean dbg)
  {
    // A '$' already present in the uri is also treated as an escape.
    String ret = uri;
    // Each "%" becomes "$" so that SlotPath.unescape decodes the percent escapes by its own rules.
    int pctNdx = uri.indexOf('%');
    if (pctNdx >= 0)
    {
      if (dbg) System.out.println(" >>>>>>> Correcting percent-escaped URI " + uri + "...");
      ret = SlotPath.unescape(uri.replace('%', '$'));
      if (dbg) System.out.println(" >>>>>>> URI converted to " + ret);
    }
    return ret;
  }

  /**
   *  Unescape the slot path following "|virtual:".
   */
  private static String convertVirtuals(String uri, boolean dbg)
  {
    // The value 9 is the length of "|virtual:". Only the text after the first marker is unescaped;
    // the prefix and marker are kept as they are.
    String ret = uri;
    int ndx = uri.indexOf("|virtual:");
    if (ndx >= 0)
    {
      if (dbg) System.out.println(" >>>>>>> Converting Virtual component URI " + uri + "...");

      StringBuilder sb = new StringBuilder(uri.substring(0, ndx + 9));
      String sp = uri.substring(ndx + 9);
      sp = SlotPath.unescape(sp);
      sb.append(sp);
      ret = sb.toString();

      if (dbg) System.out.println(" >>>>>>> URI escaped to " + ret);
    }
    return ret;
  }


  private BRelTime getMaxInactiveInterval()
  {
    // This looks up a property named maxInactiveInterval by name, and falls back to 60 seconds
    // when it is absent or not a BRelTime.
    Property p = getProperty("maxInactiveInterval");
    if (p == null)
      return defaultMaxInactiveInterval;

    if (!p.getType().is(BRelTime.TYPE))
      return defaultMaxInactiveInterval;

    return (BRelTime)get(p).as(BRelTime.class);
  }

  private static final BRelTime defaultMaxInactiveInterval = BRelTime.makeSeconds(60);
  
  // This stays true until serviceStarted runs, so requests served before then pass the license
  // check.
  private boolean licensed = true;


////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private static final String servletPath = "/obix";
  // These paths are fixed and do not follow servletName; service and getWsdl compare request URIs
  // against them.
  private static final String soapPath = "/obix/soap";
  private static final String wsdlPath = "/obix/wsdl";
  private static final String xsdPath = "/obix/xsd";
  private static final String xslPath = "/obix/xsl";

  // These are filled lazily under the path locks and shared by all instances.
  private static byte[] xsd;
  private static byte[] xsl;

}
