/*
 * Builds MySQL-specific SQL for the relational history store: it checks whether tables exist,
 * produces CREATE, ALTER and DROP INDEX statements, and maps framework value types to MySQL column
 * types. A flag read once from a system property at class load sets the id column type returned by
 * getPrimaryKeySql. Unicode support shows up as a utf8 charset and collation, added per table or
 * per NVARCHAR column.
 */
package com.tridium.rdb.mysql;

import com.tridium.rdb.BRdbmsDeprecatedDialect;
import com.tridium.rdb.jdbc.trans.BSqlType;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.baja.history.BTrendFlags;
import javax.baja.rdb.BRdbms;
import javax.baja.status.BStatus;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BDouble;
import javax.baja.sys.BFacets;
import javax.baja.sys.BFloat;
import javax.baja.sys.BInteger;
import javax.baja.sys.BLong;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BString;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BMySQLDeprecatedDialect extends BRdbmsDeprecatedDialect
{
  public boolean tableExists( BRdbms db, Connection conn, String tName )
    throws SQLException
  {
    DatabaseMetaData meta = conn.getMetaData();
    // db must be a BMySQLDatabase or the cast throws ClassCastException; its database name is the
    // catalog, and tName is a pattern, so underscores and percent signs match as wildcards.
    ResultSet tables = meta.getTables(((BMySQLDatabase) db).getDatabaseName(), null, tName, new String[] { "TABLE" });
    boolean exists = tables.next();
    tables.close();
    return exists;
  }

  public String makeCreateTableSql(String tName, Property[] cols, String[] keyNames, Type[] keyTypes, BFacets[] keyFacets)
  {
    String sql = super.makeCreateTableSql(tName, cols, keyNames, keyTypes, keyFacets);
    // The charset suffix is added only when database is set and its unicode option is on;
    // otherwise the base statement comes back unchanged.
    if (database != null && database.getUseUnicodeEncodingScheme())
      return sql + " CHARACTER SET utf8 COLLATE utf8_unicode_ci";
    else
      return super.makeCreateTableSql(tName, cols, keyNames, keyTypes, keyFacets);
  }

  public String makeAddColumnSql(String tableName, String cName, BSqlType cType, int cLength, String defaultVal)
  {
    StringBuffer sql = new StringBuffer();

    sql.append("ALTER TABLE ").append(tableName).append(" ");

    // The length always goes in parentheses after the mapped type, e.g. "ADD COLUMN name X(20) ",
    // so cType must map to a type that takes a length.
    sql.append("ADD COLUMN ").append(cName).append(" ").append(getDataType(cType) + "(" + cLength + ") ");

    // Must be added to support persisting props with multi byte characters
    if (cType.equals(BSqlType.sqlNVarchar))
    {
      sql.append("CHARACTER SET utf8 COLLATE utf8_unicode_ci ");
    }

    //Must specify Default value because every record has to contain a value for a NOT NULL column
    sql.append("NOT NULL DEFAULT ");

    // Only string types get quotes, e.g. "abc" becomes 'abc'; numeric defaults go in bare, and
    // apostrophes in a string defaultVal are doubled.
    if (cType.equals(BSqlType.sqlVarchar) || cType.equals(BSqlType.sqlNVarchar))
    {
      // defaultVal must not be null here, or replace throws; e.g. O'Neil becomes 'O''Neil'.
      defaultVal = "'" + defaultVal.replace("'", "''") + "'";
    }
    sql.append(defaultVal);

    return sql.toString();
  }

  public String makeAlterColumnTypeSql(String tableName, String cName, BSqlType cType, int cLength)
  {
    // MySQL's MODIFY COLUMN restates the whole column definition, so NOT NULL and DEFAULT from
    // makeAddColumnSql are not carried over by this statement.
    String sql = "ALTER TABLE " + tableName +
                 " MODIFY COLUMN " + cName + " " +
                 getDataType(cType) + "(" + cLength + ")";

    if (cType.equals(BSqlType.sqlNVarchar))
    {
      sql += " CHARACTER SET utf8 COLLATE utf8_unicode_ci";
    }

    return sql;
  }

  public String makeDropIndexSql(String idxName, String tName)
  {
    // MySQL needs the ON clause, since index names are scoped to a table.
    return "DROP INDEX " + idxName + " ON " + tName;
  }

  public String getSqlType(Type t, BFacets f)
  {
    // The length is computed first because both the String case and the final fallback use it.
    int vcLen = getVarcharSize(f);

    if (t.equals(BString.TYPE))
      return "VARCHAR(" + vcLen + ")";
    if (t.equals(BInteger.TYPE))
      return "INT";
    if (t.equals(BLong.TYPE))
      return "BIGINT";
    if (t.equals(BFloat.TYPE))
      return "FLOAT";
    if (t.equals(BDouble.TYPE))
      return "DOUBLE";
    // Both time types are stored as BIGINT integers rather than SQL date types, which matches
    // supportsTimestamp returning false.
    if (t.equals(BAbsTime.TYPE))
      return "BIGINT";
    if (t.equals(BRelTime.TYPE))
      return "BIGINT";
    if (t.equals(BBoolean.TYPE))
      return "TINYINT";
    if (t.equals(BStatus.TYPE))
      return "INT";
    if (t.equals(BTrendFlags.TYPE))
      return "INT";

    // Any type not listed above, including null facets cases already handled by getVarcharSize,
    // falls back to a VARCHAR of the same size as strings.
    return "VARCHAR(" + vcLen + ")";
  }

  public long getTimestampAccuracy()
  {
    return 1L;
  }

  public String getPrimaryKeySql()
  {
    // The flag is fixed at class load, so changing the property afterwards has no effect here.
    if (useBigintDataTypeForIdColumn) {
      return "BIGINT AUTO_INCREMENT PRIMARY KEY";
    }

    return "INT AUTO_INCREMENT PRIMARY KEY";
  }

  public int getMaxTableName()
  {
    // MySQL limits table, index and column identifiers to 64 characters.
    return 64;
  }

  public int getMaxIndexName()
  {
    return 64;
  }

  public int getMaxColumnName()
  {
    return 64;
  }

  public int getMaxSequenceName()
  {
    // Callers must check hasSequences, which returns false, before asking for this limit.
    throw new UnsupportedOperationException();
  }

  public boolean hasSequences()
  {
    // MySQL does not support sequence
    return false;
  }

  public boolean allowsUnicode()
  {
    return true;
  }

  protected String makeColumnName(String propName)
  {
    // Property names are used as column names without change.
    return propName;
  }

  public boolean supportsTimestamp()
  {
    return false;
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BMySQLDeprecatedDialect.class);

  // Read from a system property; selects BIGINT instead of INT for the id column
  private static boolean useBigintDataTypeForIdColumn =
    ((String)AccessController.doPrivileged(
      new PrivilegedAction(){
        public Object run(){
          // The privileged block lets the property be read regardless of the caller's permissions;
          // only the exact string "true" selects BIGINT.
          return System.getProperty("niagara.rdb.useBigintDataTypeForIdColumn", "false");
        }
      }
    )).equals("true");
}
