// Stand-in for the framework's relational database API (javax.baja.rdb): the ord scheme of one
// kind of database; a host plus the scheme's query give a session on a new database component (as an
// ord, "ip:<host>|<scheme>:<query>"), and a session is pickled into (and unpickled from) an XML element.
package javax.baja.rdb;

import javax.baja.naming.BHost;
import javax.baja.naming.BISession;
import javax.baja.naming.BOrdScheme;
import javax.baja.naming.OrdQuery;
import javax.baja.naming.OrdTarget;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.xml.XElem;

public abstract class BRdbmsScheme extends BOrdScheme
{
  protected BRdbmsScheme(String id) { super(id); }

  public abstract OrdQuery parse(String queryString);

  /** A new, unstarted database component for the host and query. */
  public abstract BRdbms newDatabase(BHost host, RdbmsQuery query);

  public abstract void pickle(BISession session, XElem xe);

  public abstract BISession unpickle(XElem xe);

  /** The session on the database that the host and the query of this scheme name. */
  public BRdbmsSession resolve(BHost host, String queryString)
  {
    return BRdbmsSession.make(host, (RdbmsQuery)parse(queryString), this);
  }

  /** The session on the database the query names, on the host that the base resolved to. */
  public OrdTarget resolve(OrdTarget base, OrdQuery query)
  {
    return new OrdTarget(base, BRdbmsSession.make((BHost)base.get(), (RdbmsQuery)query, this));
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BRdbmsScheme.class);
}
