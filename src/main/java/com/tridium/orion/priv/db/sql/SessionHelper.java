/*
 * Wraps one DbOrionSession, capturing its database, dialect and connection, and offers permission
 * checks, raw UPDATE/DELETE execution and query logging. Objects that are not BIProtected count as
 * having all permissions. getPermissionsForQuery ANDs the masks of every extent and join type,
 * falling back to the database's own permissions when a type is not a registered Orion type. Both
 * updateOrDelete methods return 0 without the session's admin write on the database, and reject
 * SQL whose first word differs from the expected keyword. logBQuery writes a visitor's SQL and
 * encoded parameters to the query log at FINE.
 */
package com.tridium.orion.priv.db.sql;

import com.tridium.orion.BIOrionObject;
import com.tridium.orion.BLocalOrionDatabase;
import com.tridium.orion.BOrionType;
import com.tridium.orion.OrionException;
import com.tridium.orion.OrionType;
import com.tridium.orion.priv.db.DbOrionSession;
import com.tridium.orion.priv.db.trans.TranslatorFactory;
import com.tridium.orion.sql.BSqlJoin;
import com.tridium.orion.sql.BSqlQuery;
import com.tridium.rdb.jdbc.RdbmsDialect;
import com.tridium.rdb.jdbc.RdbmsPreparedStatement;
import com.tridium.rdb.jdbc.trans.BColumnTranslator;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.query.BExtent;
import javax.baja.query.BQuery;
import javax.baja.query.BTypedExtent;
import javax.baja.security.BIProtected;
import javax.baja.security.BPermissions;
import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Type;

/**
 * SessionHelper is used by the support methods for the session class (Select, Insert, Delete Etc).
 *
 */
public class SessionHelper
{
  public SessionHelper(DbOrionSession session)
  {
    // Captured once, so every statement made through this helper runs on the same connection; the
    // dialect cast requires the RDBMS context to be an RdbmsDialect.
    this.session  = session;
    db            = (BLocalOrionDatabase)session.getOrionDatabase();
    dialect       = (RdbmsDialect)db.getRdbms().getRdbmsContext();
    conn          = session.getConnection();
  }

  static String firstWord(String str)
  {
    // Splits at the first space only, so leading whitespace must be trimmed by the caller; "delete
    // from t" gives "delete", and text without a space is returned whole.
    int n = str.indexOf(' ');
    return n == -1 ? str : str.substring(0, n);
  }

////////////////////////////////////////////////////////////////
// Permissions Utilities
////////////////////////////////////////////////////////////////

  public BPermissions getPermissionsFor(BIOrionObject o)
  {
    return getPermissionsFor((BObject)o);
  }

  public BPermissions getPermissionsFor(BObject o)
  {
    if (o instanceof BIProtected)
    {
      return ((BIProtected)o).getPermissions(session);
    }
    return BPermissions.all;
  }

  public boolean canRead(BIOrionObject o)
  {
    return canRead((BObject)o);
  }

  public boolean canRead(BObject o)
  {
    return getPermissionsFor(o).hasOperatorRead();
  }

  public boolean canWrite(BIOrionObject o)
  {
    return canWrite((BObject)o);
  }

  public boolean canWrite(BObject o)
  {
    return getPermissionsFor(o).hasOperatorWrite();
  }

  /**
   * Return a permission that represents the most restrictive access to all the objects in the query.
   */
  public BPermissions getPermissionsForQuery(BQuery query)
  {
    // With no user on the session the query is treated as unrestricted.
    if (session.getUser() == null)
    {
      return BPermissions.all;
    }

    // Starts from the full mask and ANDs in each type's mask, so only bits granted on every type
    // survive: if one type allows operator read and write and another only operator read, only
    // operator read remains.
    int pmask = BPermissions.all.getMask();

    if (query.hasExtent())
    {
      BExtent extent = query.getExtent();

      if (!extent.isTypedExtent())
      {
        // Any untyped extent, non-Orion type or type unknown to the database returns the
        // database's permissions, discarding the masks gathered so far.
        return getPermissionsFor(db);
      }
      BTypedExtent typed = (BTypedExtent)extent;
      Type[] extentTypes = typed.listTypes();
      for (int i = 0; i < extentTypes.length; i++)
      {
        if (!(extentTypes[i] instanceof OrionType))
        {
          return getPermissionsFor(db);
        }

        BOrionType orionType = db.getType((OrionType)extentTypes[i]);
        if (orionType == null)
        {
          return getPermissionsFor(db);
        }

        pmask &= getPermissionsFor(orionType).getMask();
      }
    }

    if (query instanceof BSqlQuery)
    {
      BSqlQuery sql = (BSqlQuery)query;
      BSqlJoin[] joins = sql.getJoins();
      if (joins != null)
      {
        for (int i = 0; i < joins.length; i++)
        {
          //get the join table's types.
          Type[] joinTypes = joins[i].getJoinTable().listTypes();

          for (int j = 0; j < joinTypes.length; j++)
          {
            if (!(joinTypes[j] instanceof OrionType))
            {
              return getPermissionsFor(db);
            }

            BOrionType orionType = db.getType((OrionType)joinTypes[j]);
            if (orionType == null)
            {
              return getPermissionsFor(db);
            }

            pmask &= getPermissionsFor(orionType).getMask();
          }
        }
      }
    }

    return BPermissions.make(pmask);
  }

////////////////////////////////////////////////////////////////
// Internal SQL Handling
////////////////////////////////////////////////////////////////

  /**
   * Perform an update or delete.
   * @return the number of rows affected
   * @throws OrionException If there is an error during preparation or execution of the sql.
   */
  public int updateOrDelete(String firstWord, String sql)
  {
    // Lacking admin write yields 0 rather than an exception, which callers cannot tell apart from
    // zero affected rows.
    if(!getPermissionsFor(db).hasAdminWrite())
    {
      return 0;
    }

    // The caller's firstWord must be upper case, e.g. "UPDATE"; SQL such as " update t set ..."
    // passes after trimming and upper-casing.
    String word = SessionHelper.firstWord(sql.trim()).toUpperCase();
    if (!word.equals(firstWord))
    {
      throw new OrionException("Invalid " + "'" +  firstWord + "'" + " statement: " + sql);
    }

    if (log.isLoggable(Level.FINE))
    {
      log.log(Level.FINE, sql);
    }

    try
    {
      // try-with-resources closes the statement after executeUpdate, whether it succeeds or
      // throws.
      try (Statement stmt = conn.createStatement())
      {
        return stmt.executeUpdate(sql);
      }
    }
    catch (SQLException e)
    {
      throw new OrionException(e);
    }
  }

  /**
   * Perform an UPDATE or DELETE with an array of BSimple values as parameters.
   * @return the number of affected rows
   * @throws OrionException If there is an error during preparation or execution of the sql.
   */
  public int updateOrDelete(String firstWord, String sql, BSimple[] paramValues)
  {
    if(!getPermissionsFor(db).hasAdminWrite())
    {
      return 0;
    }

    String word = SessionHelper.firstWord(sql.trim()).toUpperCase();
    if (!word.equals(firstWord))
    {
      throw new OrionException("Invalid "  + "'" +  firstWord + "'" + " statement: " + sql);
    }

    try
    {
      RdbmsPreparedStatement prep = session.makeStatement(db, conn, sql);
      // Values are bound 1-based in array order, each through a translator chosen from the dialect
      // and that value.
      for (int i = 0; i < paramValues.length; i++)
      {
        BColumnTranslator trans = TranslatorFactory.make(dialect, paramValues[i]);
        trans.setPreparedStatementValue(prep, i + 1, paramValues[i], null);
      }
      return prep.executeUpdate();
    }
    catch (SQLException e)
    {
      throw new OrionException(e);
    }
  }

////////////////////////////////////////////////////////////////
// Query Logging Utilities
////////////////////////////////////////////////////////////////

  /**
   * Dump the sql and parameters of a visitor to the query log.
   */
  protected void logBQuery(SqlVisitor sql)
  {
    if (queryLog.isLoggable(Level.FINE))
    {
      StringBuffer sb = new StringBuffer().append(sql.getQueryString()).append(" : [");
      BSimple[] params = sql.getParameters();
      for (int i = 0; i < params.length; i++)
      {
        if (i  > 0) sb.append(", ");
        try
        {
          // A value that fails to encode falls back to toString, so one bad parameter cannot abort
          // the log entry.
          sb.append(params[i].encodeToString());
        }
        catch (Exception x)
        {
          sb.append(params[i].toString());
        }
      }
      sb.append("]\n");

      if (queryLog.isLoggable(Level.FINE)) queryLog.log(Level.FINE, sb.toString());
    }
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  protected Logger log = Logger.getLogger("orion.jdbc");
  /**
   * log records the raw UPDATE/DELETE SQL at FINE; queryLog is written only by logBQuery.
   */
  protected Logger queryLog = Logger.getLogger("orion.queryToSql");
  protected final DbOrionSession session;
  protected final BLocalOrionDatabase db;
  protected final RdbmsDialect dialect;
  protected final Connection conn;

}
