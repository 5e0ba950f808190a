/*
 * Ord scheme named platformssl that turns a host target into a connected SSL daemon session. parse
 * wraps the body in a DaemonQuery, whose default port is 5011. resolve requires the base target to
 * hold a BHost, gets the cached session for that host and port through BDaemonSecureSession.make,
 * attaches any authentication client and connects. A single INSTANCE is exposed through a private
 * constructor.
 */
package com.tridium.platcrypto.daemon.wb;

import com.tridium.authn.AuthenticationClient;
import com.tridium.platform.daemon.BDaemonScheme;
import com.tridium.platform.daemon.BDaemonSession;

import javax.baja.naming.BHost;
import javax.baja.naming.BOrdScheme;
import javax.baja.naming.InvalidOrdBaseException;
import javax.baja.naming.OrdQuery;
import javax.baja.naming.OrdTarget;
import javax.baja.naming.SyntaxException;
import javax.baja.naming.UnresolvedException;
import javax.baja.security.AuthenticationException;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BDaemonSecureScheme
    extends BOrdScheme
{
  private BDaemonSecureScheme()
  {
    super("platformssl");
  }

  @Override
  public OrdQuery parse(String body)
  {
    return new DaemonQuery(body);
  }

  @Override
  public OrdTarget resolve(OrdTarget base, OrdQuery query)
      throws SyntaxException, UnresolvedException
  {
    // Resolving without a client leaves the session's existing authentication client in place.
    return resolve(base, query, null);
  }

  @Override
  public OrdTarget resolve(OrdTarget base, OrdQuery query, AuthenticationClient client)
      throws SyntaxException, UnresolvedException
  {
    //Check if base object is a BHost...
    if (!(base.get() instanceof BHost))
    {
      throw new InvalidOrdBaseException();
    }
    BHost host = (BHost) base.get();
    // The cast uses the parent DaemonQuery type, which the nested DaemonQuery extends.
    BDaemonScheme.DaemonQuery daemonQuery = (BDaemonScheme.DaemonQuery)query;
    // A null query falls back to port 5011, and otherwise the query's own port is used.
    int port = (daemonQuery == null)?DEFAULT_PORT:daemonQuery.getPort();
    BDaemonSession session = null;
    try
    {
      session = BDaemonSecureSession.make(host, port);
      if (client != null)
      {
        session.setAuthenticationClient(client);
      }
      session.connect();
    }
    catch (AuthenticationException e)
    {
      // disconnect the session before rethrowing the exception
      if (session != null)
      {
        // An authentication failure disconnects the session and rethrows the same exception, so
        // callers can tell a rejected login from other faults, while any other exception is
        // wrapped in UnresolvedException with the query text.
        session.disconnect();
      }
      throw e;
    }
    catch(Exception e)
    {
      throw new UnresolvedException(query.toString(), e);
    }
    return new OrdTarget(base, session);
  }


////////////////////////////////////////////////////////////////
// DaemonQuery
////////////////////////////////////////////////////////////////

  public static class DaemonQuery
      extends BDaemonScheme.DaemonQuery
      implements OrdQuery
  {
    /* Constructor */
    DaemonQuery(String body)
    {
      super(body);
    }

    /* Constructor */
    DaemonQuery(int port)
    {
      super(port);
    }

    @Override
    public String getScheme()
    {
      return "platformssl";
    }

    @Override
    public String toString() { return getScheme() + ":" + getBody(); }

    @Override
    public int getDefaultPort()
    {
      return DEFAULT_PORT;
    }

  }


  public Type getType()
  {
    return TYPE;
  }

  public static final Type TYPE = Sys.loadType(BDaemonSecureScheme.class);

  public static final BDaemonSecureScheme INSTANCE = new BDaemonSecureScheme();
  public static final int DEFAULT_PORT = 5011;
}
