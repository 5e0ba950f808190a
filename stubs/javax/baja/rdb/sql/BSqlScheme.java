// Stand-in for the framework's relational database API (javax.baja.rdb.sql.BSqlScheme): the "sql" ord
// scheme. "<database ord>|sql:<select>" runs the query on the database (a BRdbms) and gives its rows
// as a result set table, one component a row; SQL naming a blacklisted property is refused, and so is
// a database in fatal fault (e.g. its licence feature refused).
package javax.baja.rdb.sql;

import java.sql.Connection;

import com.tridium.rdb.BResultSetTable;
import com.tridium.rdb.RdbmsUtil;

import javax.baja.naming.BOrdScheme;
import javax.baja.naming.OrdQuery;
import javax.baja.naming.OrdTarget;
import javax.baja.naming.UnresolvedException;
import javax.baja.rdb.BRdbms;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BSqlScheme
  extends BOrdScheme
{
  public static final BSqlScheme INSTANCE = new BSqlScheme();

  private BSqlScheme() { super("sql"); }

  public OrdQuery parse(String body) { return new SqlQuery(body); }

  /** The rows of the query on the database the base resolves to. */
  public OrdTarget resolve(OrdTarget base, OrdQuery query)
  {
    BRdbms db = database(base);
    RdbmsUtil.checkSqlBody(query.getBody());
    try (Connection c = db.getConnection())
    {
      return new OrdTarget(base, new BResultSetTable<>(c, query.getBody(), db.getRdbmsContext()));
    }
    catch (java.sql.SQLException e)
    {
      throw new BajaRuntimeException(e);
    }
  }

  /** Passes each row of the query on the database the base resolves to to the consumer. */
  public void resolve(SqlSchemeConsumer consumer, OrdTarget base, OrdQuery query)
  {
    BRdbms db = database(base);
    RdbmsUtil.checkSqlBody(query.getBody());
    try (Connection c = db.getConnection())
    {
      BResultSetTable.load(consumer, c, query.getBody(), null, db.getRdbmsContext());
    }
    catch (java.sql.SQLException e)
    {
      throw new BajaRuntimeException(e);
    }
  }

  private static BRdbms database(OrdTarget base)
  {
    if (!(base.get() instanceof BRdbms)) throw new UnresolvedException("sql: needs a database, not " + base.get());
    BRdbms db = (BRdbms)base.get();
    if (db.isFatalFault()) throw new BajaRuntimeException("database " + db.getName() + " in fault: " + db.getFaultCause());
    return db;
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BSqlScheme.class);
}
