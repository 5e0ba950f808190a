// Stand-in for the framework's relational database API (javax.baja.rdb): the ord scheme of one
// kind of database; a host plus the scheme's query give a session on a new database component, and
// a session is pickled into (and unpickled from) an XML element.
package javax.baja.rdb;

import javax.baja.naming.BHost;
import javax.baja.naming.BISession;
import javax.baja.naming.OrdQuery;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.xml.XElem;

public abstract class BRdbmsScheme extends BObject
{
  protected BRdbmsScheme(String id) { this.id = id; }

  /** The scheme name, as it stands before the colon of an ord query. */
  public String getId() { return id; }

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

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BRdbmsScheme.class);

  private final String id;
}
