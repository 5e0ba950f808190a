/*
 * Reads the rows of a JDBC result set one at a time into new objects of the cursor's type, using
 * the type's table definition in the session's database. advanceCursor fills current, doGet
 * returns it, and closeCursor closes the result set and its statement.
 */
package com.tridium.orion.priv.db;

import com.tridium.orion.BIOrionObject;
import com.tridium.orion.BLocalOrionDatabase;
import com.tridium.orion.OrionCursor;
import com.tridium.orion.OrionException;
import com.tridium.orion.OrionSession;
import com.tridium.orion.OrionType;
import com.tridium.orion.priv.db.sql.Fetch;
import com.tridium.orion.priv.util.CursorUtil;
import com.tridium.rdb.jdbc.RdbmsResultSet;

import java.sql.ResultSet;
import java.sql.SQLException;

import javax.baja.collection.AbstractCursor;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;

/**
 * A cursor over the rows of a result set, each read into an object of the cursor's type. A raw
 * SQL result is read column by column with no auto-resolved refs; where asked, rows the session's
 * user may not read are skipped.
 */
public class DbCursor
  extends AbstractCursor<BObject>
  implements OrionCursor
{
  public DbCursor(DbOrionSession session, OrionType type, ResultSet rs, boolean isRawSql, boolean checkRead)
  {
    this.session = session;
    this.type = type;
    this.rs = rs;
    this.isRawSql = isRawSql;
    this.checkRead = checkRead;
    this.fetch = new Fetch(session);
    // A type that is not dynamic must be registered on the database, or this throws OrionException
    // and no cursor is made.
    this.tableDef = TableDefinition.get((BLocalOrionDatabase)session.getOrionDatabase(), type);
  }

  public OrionType getOrionType() { return type; }
  public OrionSession getSession() { return session; }
  public Context getContext() { return session; }
  public BIOrionObject[] toArray() { return CursorUtil.toArray(this); }

  protected boolean advanceCursor()
  {
    try
    {
      // The loop keeps reading while rows fail the read check, so one advance can consume several
      // rows.
      while (rs.next())
      {
        BIOrionObject obj = tableDef.getInstance();
        fetch.setPropertyValues(tableDef, obj, new RdbmsResultSet(rs), isRawSql);
        obj.setOrionDatabase(session.getOrionDatabase());
        ((BObject)obj).fw(702, null, null, null, null);
        // The read check runs only after the row is fully loaded.
        if (checkRead && !fetch.canRead(obj)) continue;
        current = obj;
        return true;
      }
      // Clearing current at the end makes doGet return null once the rows run out.
      current = null;
      return false;
    }
    catch (SQLException e)
    {
      throw new OrionException(e);
    }
  }

  protected BObject doGet() { return (BObject)current; }

  public boolean nextComponent() { return next(); }

  /**
   * Objects not of the class are consumed and skipped, not kept for a later call.
   */
  public boolean next(Class<?> typeClass)
  {
    while (next()) if (typeClass.isInstance(current)) return true;
    return false;
  }

  public void closeCursor()
  {
    try
    {
      // The statement is fetched before the result set is closed, because JDBC methods on a closed
      // result set throw.
      java.sql.Statement s = rs.getStatement();
      rs.close();
      if (s != null) s.close();
    }
    catch (SQLException e)
    {
      throw new OrionException(e);
    }
  }

  private final DbOrionSession session;
  private final OrionType type;
  private final ResultSet rs;
  private final boolean isRawSql;
  private final boolean checkRead;
  private final Fetch fetch;
  private final TableDefinition tableDef;
  private BIOrionObject current;
}
