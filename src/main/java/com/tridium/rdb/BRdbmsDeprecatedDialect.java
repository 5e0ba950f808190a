package com.tridium.rdb;

import com.tridium.rdb.jdbc.RdbmsDialect;
import com.tridium.rdb.jdbc.trans.BSqlType;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.baja.rdb.BRdbms;
import javax.baja.status.BStatus;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComplex;
import javax.baja.sys.BDouble;
import javax.baja.sys.BFacets;
import javax.baja.sys.BFloat;
import javax.baja.sys.BInteger;
import javax.baja.sys.BLong;
import javax.baja.sys.BObject;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * The older SQL dialect the table update jobs use: plain SQL text for table, column and index
 * changes and record inserts. The generic form takes its type names from the database's
 * RdbmsDialect; a database with a dialect of its own (B&lt;Name&gt;DeprecatedDialect beside its
 * B&lt;Name&gt;Database class) gets that one from make().
 */
public class BRdbmsDeprecatedDialect
  extends BObject
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BRdbmsDeprecatedDialect.class);

  /**
   * @return the dialect for the database.
   */
  public static BRdbmsDeprecatedDialect make(BRdbms database)
  {
    BRdbmsDeprecatedDialect dialect = new BRdbmsDeprecatedDialect();
    Class<?> dbClass = database.getClass();
    String name = dbClass.getSimpleName();
    if (name.endsWith("Database"))
    {
      try
      {
        Class<?> cls = Class.forName(dbClass.getPackage().getName() + '.' + name.substring(0, name.length() - "Database".length()) + "DeprecatedDialect");
        dialect = (BRdbmsDeprecatedDialect)cls.getDeclaredConstructor().newInstance();
      }
      catch (ClassNotFoundException e)
      {
        // no dialect of its own: the generic one
      }
      catch (Exception e)
      {
        throw new BajaRuntimeException(e);
      }
    }
    dialect.database = database;
    return dialect;
  }

  protected RdbmsDialect getRdbmsDialect()
  {
    return (RdbmsDialect)database.getRdbmsContext();
  }

////////////////////////////////////////////////////////////////
// Tables
////////////////////////////////////////////////////////////////

  public boolean tableExists(BRdbms db, Connection conn, String tName)
    throws SQLException
  {
    DatabaseMetaData meta = conn.getMetaData();
    for (String n : new String[] { tName, tName.toUpperCase() })
    {
      try (ResultSet tables = meta.getTables(null, null, n, new String[] { "TABLE" }))
      {
        if (tables.next()) return true;
      }
    }
    return false;
  }

  /**
   * CREATE TABLE with an identity key column ID, the key columns, then one column a property.
   */
  public String makeCreateTableSql(String tName, Property[] cols, String[] keyNames, Type[] keyTypes, BFacets[] keyFacets)
  {
    StringBuilder sql = new StringBuilder("CREATE TABLE ").append(tName).append(" (ID ").append(getPrimaryKeySql());
    for (int i = 0; i < keyNames.length; ++i)
      sql.append(", ").append(makeColumnName(keyNames[i])).append(' ').append(getSqlType(keyTypes[i], keyFacets[i])).append(" NOT NULL");
    for (Property p : cols)
      sql.append(", ").append(makeColumnName(p.getName())).append(' ').append(getSqlType(p.getType(), p.getFacets()));
    return sql.append(')').toString();
  }

  public String makeAddColumnSql(String tableName, String cName, BSqlType cType, int cLength, String defaultVal)
  {
    if (cType.equals(BSqlType.sqlVarchar) || cType.equals(BSqlType.sqlNVarchar))
      defaultVal = "'" + defaultVal.replace("'", "''") + "'";
    return "ALTER TABLE " + tableName + " ADD COLUMN " + cName + " " + getDataType(cType) + "(" + cLength + ")" +
           " DEFAULT " + defaultVal + " NOT NULL";
  }

  public String makeAlterColumnTypeSql(String tableName, String cName, BSqlType cType, int cLength)
  {
    RdbmsDialect d = getRdbmsDialect();
    String suffix = d.getAlterColumnSuffix();
    return "ALTER TABLE " + tableName + " " + d.getAlterColumn() + " " + cName + " " +
           (suffix == null ? "" : suffix + " ") + getDataType(cType) + "(" + cLength + ")";
  }

  public String makeDropIndexSql(String idxName, String tName)
  {
    return getRdbmsDialect().getDropIndex(tName, idxName);
  }

////////////////////////////////////////////////////////////////
// Records
////////////////////////////////////////////////////////////////

  /**
   * INSERT with one parameter a property, then one a named column.
   */
  public String makeInsertSql(String tName, Property[] props, String[] columns)
  {
    StringBuilder names = new StringBuilder();
    StringBuilder params = new StringBuilder();
    for (Property p : props) append(names, params, makeColumnName(p.getName()));
    for (String c : columns) append(names, params, c);
    return "INSERT INTO " + tName + " (" + names + ") VALUES (" + params + ")";
  }

  private static void append(StringBuilder names, StringBuilder params, String name)
  {
    if (names.length() > 0) { names.append(", "); params.append(", "); }
    names.append(name);
    params.append('?');
  }

  /**
   * Binds the record's values of the properties, then the column values, and adds the row to the
   * statement's batch.
   */
  public void insertRecord(PreparedStatement ps, BComplex record, Property[] props, BValue[] values, BFacets[] facets)
    throws SQLException
  {
    int n = 1;
    for (Property p : props)
      setValue(ps, n++, record.get(p));
    for (BValue v : values)
      setValue(ps, n++, v);
    ps.addBatch();
  }

  private void setValue(PreparedStatement ps, int n, BValue v)
    throws SQLException
  {
    if (v instanceof BString) ps.setString(n, ((BString)v).getString());
    else if (v instanceof BInteger) ps.setInt(n, ((BInteger)v).getInt());
    else if (v instanceof BLong) ps.setLong(n, ((BLong)v).getLong());
    else if (v instanceof BFloat) ps.setFloat(n, ((BFloat)v).getFloat());
    else if (v instanceof BDouble) ps.setDouble(n, ((BDouble)v).getDouble());
    else if (v instanceof BBoolean) ps.setBoolean(n, ((BBoolean)v).getBoolean());
    else if (v instanceof BAbsTime) ps.setLong(n, ((BAbsTime)v).getMillis());
    else if (v instanceof BRelTime) ps.setLong(n, ((BRelTime)v).getMillis());
    else ps.setString(n, v.toString());
  }

////////////////////////////////////////////////////////////////
// Types
////////////////////////////////////////////////////////////////

  /**
   * @return the width of a string column: the facets' "width", else 255.
   */
  protected int getVarcharSize(BFacets f)
  {
    return f == null ? DEFAULT_VARCHAR_SIZE : f.geti("width", DEFAULT_VARCHAR_SIZE);
  }

  public String getDataType(BSqlType type)
  {
    RdbmsDialect d = getRdbmsDialect();
    switch (type.getOrdinal())
    {
      case BSqlType.SQL_INT:       return d.getIntType();
      case BSqlType.SQL_LONG:      return d.getLongType();
      case BSqlType.SQL_FLOAT:     return d.getFloatType();
      case BSqlType.SQL_DOUBLE:    return d.getDoubleType();
      case BSqlType.SQL_BOOLEAN:   return d.getBooleanType();
      case BSqlType.SQL_TIMESTAMP: return d.getTimestampType();
      case BSqlType.SQL_CHAR:      return d.getCharType();
      case BSqlType.SQL_NVARCHAR:  return "NVARCHAR";
      case BSqlType.SQL_UUID:      return d.getUuidType();
      case BSqlType.SQL_BLOB:      return d.getBlobType();
      case BSqlType.SQL_DATE:      return d.getDateType();
      default:                     return "VARCHAR";
    }
  }

  public String getSqlType(Type t, BFacets f)
  {
    RdbmsDialect d = getRdbmsDialect();
    if (t.equals(BInteger.TYPE) || t.equals(BStatus.TYPE)) return d.getIntType();
    if (t.equals(BLong.TYPE) || t.equals(BAbsTime.TYPE) || t.equals(BRelTime.TYPE)) return d.getLongType();
    if (t.equals(BFloat.TYPE)) return d.getFloatType();
    if (t.equals(BDouble.TYPE)) return d.getDoubleType();
    if (t.equals(BBoolean.TYPE)) return d.getBooleanType();
    return d.getVarCharType() + "(" + getVarcharSize(f) + ")";
  }

  public String getPrimaryKeySql()
  {
    RdbmsDialect d = getRdbmsDialect();
    return d.getIntType() + " " + d.getIdentityCreation() + " PRIMARY KEY";
  }

  /** @return the resolution of stored timestamps in milliseconds. */
  public long getTimestampAccuracy() { return 1L; }

  public int getMaxTableName() { return getRdbmsDialect().getMaxTableName(); }
  public int getMaxIndexName() { return getRdbmsDialect().getMaxIndexName(); }
  public int getMaxColumnName() { return getRdbmsDialect().getMaxColumnName(); }
  public int getMaxSequenceName() { return getRdbmsDialect().getMaxTableName(); }

  public boolean hasSequences() { return getRdbmsDialect().getInsertionMode() == RdbmsDialect.INSERT_VIA_SEQUENCE; }

  public boolean allowsUnicode() { return getRdbmsDialect().allowsUnicodeNames(); }

  protected String makeColumnName(String propName) { return propName.toUpperCase(); }

  /** @return true when the database has a timestamp column type the update jobs may use. */
  public boolean supportsTimestamp() { return getRdbmsDialect().supportsMillisecondTimestamp(); }

  public static final int DEFAULT_VARCHAR_SIZE = 255;

  protected BRdbms database;
}
