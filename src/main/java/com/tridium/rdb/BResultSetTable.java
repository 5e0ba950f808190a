/*
 * Runs one parameterized SQL query and turns each result row into a BComponent whose properties
 * are the row's columns, typed by their SQL type. The public load streams each row to a
 * SqlSchemeConsumer as it is read; the private load collects them into an array that the
 * constructors pass to BGenericTable. Before any row is read, checkFieldTypes prints a warning for
 * each column that makeComponent will read as a string. Any failure, including ones thrown by the
 * consumer, is rethrown as BajaRuntimeException; statement and result set are closed here, the
 * connection is left to the caller.
 */
package com.tridium.rdb;

import com.tridium.collection.BGenericTable;
import com.tridium.rdb.jdbc.RdbmsDialect;
import com.tridium.rdb.jdbc.trans.BAbsTimeTranslator;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Locale;

import javax.baja.history.BTrendFlags;
import javax.baja.naming.SlotPath;
import javax.baja.nre.util.Array;
import javax.baja.rdb.RdbmsContext;
import javax.baja.rdb.sql.SqlSchemeConsumer;
import javax.baja.status.BStatus;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BBlob;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComponent;
import javax.baja.sys.BDouble;
import javax.baja.sys.BFloat;
import javax.baja.sys.BInteger;
import javax.baja.sys.BLong;
import javax.baja.sys.BString;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BResultSetTable<T extends BComponent>  extends BGenericTable<T>
{

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  /** Type for this class. */
  public static final Type TYPE = Sys.loadType(BResultSetTable.class);

  /** Get the Type for this class. */
  public Type getType() { return TYPE; }

  public BResultSetTable(Connection conn, String sql, RdbmsContext cx)
  {
    // A null params array means the SQL is run without binding any values.
    super(load(conn, sql, null, cx));
  }

  public BResultSetTable(Connection conn, String sql, Object[] params, RdbmsContext cx)
  {
    super(load(conn, sql, params, cx));
  }

  public BResultSetTable(BComponent[] array)
  {
    super(array);
  }


  /**
   * Load an SQL query, passing each row to the given consumer.
   */
  public static void load(SqlSchemeConsumer consumer, Connection conn, String sql, Object[] params, RdbmsContext cx)
  {
    try
    {
      try (PreparedStatement statement = conn.prepareStatement(sql))
      {
        if(params!=null)
          for(int i = 0; i < params.length; i++)
            statement.setObject(i+1,params[i]);

        try (ResultSet rs = statement.executeQuery())
        {
          ResultSetMetaData meta = rs.getMetaData();
          // Warnings print once per query, before any rows are converted.
          checkFieldTypes(meta);
          while(rs.next())
          {
            BComponent comp = makeComponent(meta, rs, cx);
            // An exception from the consumer ends the query and is wrapped like an SQL error.
            consumer.acceptRow(comp);
          }
        }
      }
    }
    catch(Exception e)
    {
      throw new BajaRuntimeException(e);
    }
  }

  /**
   * Collect an SQL query as an array of BComponents.
   * To stream rows to a generic consumer, instead use
   * {@link #load(SqlSchemeConsumer, Connection, String, Object[], RdbmsContext)}.
   */
  private static BComponent[] load(Connection conn, String sql, Object[] params, RdbmsContext cx)
  {
    class SqlConsumer implements SqlSchemeConsumer
    {
      Array<BComponent> arr = new Array<>(BComponent.class);

      @Override
      public void acceptRow(BComponent row) throws Exception
      {
        arr.add(row);
      }
      /**
       * trim returns an array sized to the number of rows collected.
       */
      BComponent[] get() { return arr.trim(); }
    }

    SqlConsumer consumer = new SqlConsumer();
    load(consumer, conn, sql, params, cx);
    return consumer.get();
  }


  /**
   * Warn about columns whose SQL type will be converted to a String.
   */
  private static void checkFieldTypes(ResultSetMetaData meta)
    throws SQLException
  {
    for(int i=1; i<=meta.getColumnCount(); i++)
    {
      Type type = null;
      switch(meta.getColumnType(i))
      {
        // These cases match the types that makeComponent converts by a dedicated branch; anything
        // else falls to its string default.
        case Types.BIT:
        case Types.TINYINT:
        case Types.BIGINT:
        case Types.LONGVARBINARY:
        case Types.VARBINARY:
        case Types.BINARY:
        case Types.LONGVARCHAR:
        case Types.CHAR:
        case Types.NUMERIC:
        case Types.DECIMAL:
        case Types.INTEGER:
        case Types.SMALLINT:
        case Types.FLOAT:
        case Types.REAL:
        case Types.DOUBLE:
        case Types.VARCHAR:
        case Types.DATE:
        case Types.TIMESTAMP:
          break;
        default:
          System.out.println("WARNING: Column "+meta.getColumnName(i)+
                             ": Converting unknown SQL Type '"+meta.getColumnTypeName(i)+"' (" + meta.getColumnType(i) +") to String.");
          break;
      }
    }
  }

  /**
   * Build a component with one slot per column of the current row.
   */
  private static BComponent makeComponent(ResultSetMetaData meta, ResultSet rs, RdbmsContext cx)
    throws SQLException
  {
    BComponent comp = new BComponent();
    for (int i=1; i<=meta.getColumnCount(); i++)
    {
      String colName = meta.getColumnName(i);
      // An empty or invalid column name is replaced by its position, e.g. an unnamed third column
      // becomes column3.
      if (colName.equals("") || !SlotPath.isValidName(colName))
        colName = "column"+i;

      // Columns whose lowercased name is blacklisted, such as "pinnumber", are left out of the
      // component entirely.
      if (!RdbmsUtil.isBlacklistProperty(colName.toLowerCase(Locale.ROOT)))
      {
        switch (meta.getColumnType(i))
        {
          case Types.BIT:
            // JDBC primitive getters return false or 0 for SQL null, so null numeric and boolean
            // values become zero or false here and below.
            comp.add(colName, BBoolean.make(rs.getBoolean(i)));
            break;

          case Types.DATE:
          case Types.TIMESTAMP:
            boolean deprecatedDialect = true;
            Timestamp timestamp = null;
            // Only TIMESTAMP columns read through a dialect that opts in use the UTC calendar;
            // DATE columns and other contexts use the driver's default reading.
            if ((cx instanceof RdbmsDialect) && (meta.getColumnType(i) == Types.TIMESTAMP))
            {
              RdbmsDialect dialect = (RdbmsDialect) cx;
              if (dialect.useUtcTimestamps())
              {
                deprecatedDialect = false;
                timestamp = rs.getTimestamp(i, BAbsTimeTranslator.getUtcCalendar());
              }
            }
            // Use previous behavior if database doesn't explicitly support utc OR if date is requested
            if (deprecatedDialect)
              timestamp = rs.getTimestamp(i);
            // A null timestamp becomes BAbsTime.NULL; otherwise its milliseconds since the epoch
            // are kept.
            comp.add(colName, timestamp == null ? BAbsTime.NULL : BAbsTime.make(timestamp.getTime()));
            break;

          case Types.REAL:
            comp.add(colName, BFloat.make(rs.getFloat(i)));
            break;

          case Types.FLOAT:
          case Types.DECIMAL:
          case Types.DOUBLE:
            comp.add(colName, BDouble.make(rs.getDouble(i)));
            break;

          case Types.NUMERIC:
            // Exact, case-sensitive names TRENDFLAGS and STATUS turn the integer into trend flags
            // or a status instead of a number.
            if (colName.equals("TRENDFLAGS"))
            {
              comp.add(colName, BTrendFlags.make(rs.getInt(i)));
            }
            else if (colName.equals("STATUS"))
            {
              comp.add(colName, BStatus.make(rs.getInt(i)));
            }
            else
            {
              comp.add(colName, BDouble.make(rs.getDouble(i)));
            }
            break;

          case Types.TINYINT:
          case Types.SMALLINT:
          case Types.INTEGER:
            if (colName.equals("TRENDFLAGS"))
            {
              comp.add(colName, BTrendFlags.make(rs.getInt(i)));
            }
            else if (colName.equals("STATUS"))
            {
              comp.add(colName, BStatus.make(rs.getInt(i)));
            }
            else
            {
              comp.add(colName, BInteger.make(rs.getInt(i)));
            }
            break;

          case Types.BIGINT:
            comp.add(colName, BLong.make(rs.getLong(i)));
            break;

          case Types.CHAR:
          case Types.VARCHAR:
          case Types.LONGVARCHAR:
            String str = rs.getString(i);
            // SQL null text becomes an empty string, as null binary data below becomes an empty
            // blob.
            comp.add(colName, BString.make(str == null ? "" : str));
            break;

          case Types.BINARY:
          case Types.VARBINARY:
          case Types.LONGVARBINARY:
            byte[] b = rs.getBytes(i);
            comp.add(colName, BBlob.make(b == null ? new byte[0] : b));
            break;

          default:
            // Unlisted types are read as text, matching the warning from checkFieldTypes.
            str = rs.getString(i);
            comp.add(colName, BString.make(str == null ? "" : str));
            break;
        }
      }
    }
    return comp;
  }

}
