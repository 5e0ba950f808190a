/*
 * Resolves "platform" ords against a host base into a connected daemon session on the port named
 * in the query body, or the default port when the body is empty. If connecting reports that SSL is
 * required, the redirect location is turned into a platformssl ord on the same host and that ord
 * is resolved instead. DaemonQuery holds the port and writes it back out, leaving the body empty
 * for the default port.
 */
package com.tridium.platform.daemon;

import com.tridium.authn.AuthenticationClient;

import java.util.StringTokenizer;

import javax.baja.naming.BHost;
import javax.baja.naming.BOrd;
import javax.baja.naming.BOrdScheme;
import javax.baja.naming.InvalidOrdBaseException;
import javax.baja.naming.OrdQuery;
import javax.baja.naming.OrdQueryList;
import javax.baja.naming.OrdTarget;
import javax.baja.naming.SyntaxException;
import javax.baja.naming.UnresolvedException;
import javax.baja.security.AuthenticationException;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BDaemonScheme handles ord resolution with platform daemon sessions.
 *
 */
public class BDaemonScheme
  extends BOrdScheme
{

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  private BDaemonScheme()
  {
    super("platform");
  }

////////////////////////////////////////////////////////////////
// Scheme
////////////////////////////////////////////////////////////////

  public OrdQuery parse(String body)
  {
    return new DaemonQuery(body);
  }

  public OrdTarget resolve(OrdTarget base, OrdQuery query)
    throws SyntaxException, UnresolvedException
  {
    return resolve(base, query, null);
  }

  public OrdTarget resolve(OrdTarget base, OrdQuery query, AuthenticationClient client)
     throws SyntaxException, UnresolvedException
  {
    // Only a host can carry a daemon session; any other base object is rejected.
    if (!(base.get() instanceof BHost)) throw new InvalidOrdBaseException();
    BHost host = (BHost)base.get();
    DaemonQuery daemonQuery = (DaemonQuery)query;

    int port = daemonQuery.port;

    BDaemonSession session = null;
    try
    {
      // The authentication client is set between make and connect so the connection attempt uses
      // it; without one the session's own handling applies.
      session = BDaemonSession.make(host, port);

      if (client != null)
        session.setAuthenticationClient(client);

      session.connect();
    }
    catch(DaemonSSLRequiredException dssle)
    {
      // The failed session is closed before following the redirect so it is not left open
      // alongside the new one.
      if (session != null)
        session.close();

      // convert gives null when the location is not https or names no port, and then the original
      // error is reported as unresolved.
      BOrd target = convert(host, dssle.getNewLocation());
      if (target != null)
        return target.resolve();
      throw new UnresolvedException(query.toString(), dssle);
    }
    catch(AuthenticationException ae)
    {
      // Authentication failures are rethrown unchanged so callers can tell them apart from the
      // UnresolvedException that wraps other failures.
      throw ae;
    }
    catch(Exception ex)
    {
      throw new UnresolvedException(query.toString(), ex);
    }
    // Reached only when the session connected.
    return new OrdTarget(base, session);
  }

  static public BOrd convert(BHost host, String location)
  {
    if (location.startsWith(HTTPS_PREFIX))
    {
      String hostname = location.substring(HTTPS_PREFIX.length());
      StringTokenizer st = new StringTokenizer(hostname, ":");
      String port = null;
      hostname =  st.nextToken();
      if (st.hasMoreTokens())
      {
        port = st.nextToken();
        return createSSLOrd(host.getAbsoluteOrd(), port);
      }
    }
   return null;
  }

  private static BOrd createSSLOrd(BOrd host, String port)
  {
    int uriIdx = 0;
    // indexOf returns 0 only when the port text starts with "/", which gives null; -1 keeps the
    // whole text as the port.
    if ((uriIdx = port.indexOf("/")) != 0)
    {
      if (uriIdx > 0) port = port.substring(0, uriIdx);
      StringBuffer sb = new StringBuffer();

      sb.append(host.toString())
        .append("|")
        .append("platformssl:");

      if (port != null && port.length() > 0)
      {
        sb.append(port);
      }

      String ord = sb.toString();
      return BOrd.make(ord);
    }
    return null;
  }

////////////////////////////////////////////////////////////////
// DaemonQuery
////////////////////////////////////////////////////////////////

  public static class DaemonQuery
    implements OrdQuery
  {
    /**
     * An empty or blank body means the default port 3011; a body that is not an integer makes
     * parseInt throw NumberFormatException.
     */
    protected DaemonQuery(String body)
    {
      body = body.trim();
      if (body.length() == 0) this.port = getDefaultPort();
      else                    this.port = Integer.parseInt(body);
    }

    protected DaemonQuery(int port)
    {
      this.port = port;
    }

    public boolean isHost()                       { return false; }
    public boolean isSession()                      { return true; }
    public void normalize(OrdQueryList list, int i) { list.shiftToHost(i); }

    public String getScheme() { return "platform"; }

    public String getBody()
    {
      StringBuffer sb = new StringBuffer();

      // Leaving the default port out makes "platform:" and "platform:3011" both print as
      // "platform:".
      if (this.port != getDefaultPort())
      {
        sb.append(String.valueOf(this.port));
      }
      return sb.toString();
    }

    public String toString() { return "platform:" + getBody(); }

    public int getDefaultPort() { return BDaemonScheme.DEFAULT_PORT; }

    int port;

    public int getPort()  { return port; }
  }

////////////////////////////////////////////////////////////////
// Constants
////////////////////////////////////////////////////////////////

  public static final BDaemonScheme INSTANCE = new BDaemonScheme();

  public static final int DEFAULT_PORT = 3011;
  public static final int DEFAULT_SSL_PORT = 5011;
  private static final String HTTPS_PREFIX = "https://";

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDaemonScheme.class);
}
