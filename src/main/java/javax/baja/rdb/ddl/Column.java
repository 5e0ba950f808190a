/*
 * Holds one column definition and renders it in a database dialect. Column.getDdl gives the clause
 * used inside CREATE TABLE. getSqlType gives the type alone, which AlterColumn also uses. The
 * static factories fix which of the key, unique, identity and clob flags are set, and the
 * constructor is private, so the flags can be set in no other way. Identity and clob columns are
 * built without a type, a default value or a width. Their SQL type comes straight from the dialect
 * and never from a translator.
 */
package javax.baja.rdb.ddl;

import com.tridium.rdb.jdbc.RdbmsDialect;
import com.tridium.rdb.jdbc.trans.BColumnTranslator;
import com.tridium.rdb.jdbc.trans.BFixedWidthTranslator;
import com.tridium.rdb.jdbc.trans.BSqlType;

import javax.baja.sys.BValue;
import javax.baja.sys.Type;

/**
 * One column of a table; its SQL type follows the column translator of its value type in the
 * dialect of the database.
 */
public class Column
{
  public static Column make(String name, Type type, BValue defaultValue, int width)
  {
    return new Column(name, type, defaultValue, width, false, false, false, false);
  }

  public static Column makeKey(String name, Type type, BValue defaultValue, int width)
  {
    return new Column(name, type, defaultValue, width, true, false, false, false);
  }

  public static Column makeUnique(String name, Type type, BValue defaultValue, int width)
  {
    return new Column(name, type, defaultValue, width, false, true, false, false);
  }

  /**
   * Width -1 and a null default are harmless here, because getSqlType returns the integer type
   * before it reads either.
   */
  public static Column makeIdentity(String name, boolean isKey)
  {
    return new Column(name, null, null, -1, isKey, false, true, false);
  }

  /**
   * getSqlType returns the dialect's clob type before any translator is made, so the null default
   * is never read.
   */
  public static Column makeClob(String name)
  {
    return new Column(name, null, null, -1, false, false, false, true);
  }

  private Column(String name, Type type, BValue defaultValue, int width,
                 boolean key, boolean unique, boolean identity, boolean clob)
  {
    this.name = name;
    this.type = type;
    this.defaultValue = defaultValue;
    this.width = width;
    this.key = key;
    this.unique = unique;
    this.identity = identity;
    this.clob = clob;
  }

  /**
   * @return the column definition as it stands in CREATE TABLE: name, SQL type and NOT NULL for
   * keys and identities.
   */
  public String getDdl(RdbmsDialect dialect)
  {
    StringBuilder buf = new StringBuilder(name).append(' ').append(getSqlType(dialect));
    // Only identity columns get the dialect's identity clause, placed between the type and NOT
    // NULL.
    if (identity)
      buf.append(' ').append(dialect.getIdentityCreation());
    // Key and identity columns are written NOT NULL, for example "id INTEGER NOT NULL" when the
    // identity clause is empty.
    if (key || identity)
      buf.append(" NOT NULL");
    return buf.toString();
  }

  /**
   * @return the SQL type of the column in the dialect.
   */
  public String getSqlType(RdbmsDialect dialect)
  {
    // Identity is checked before clob, so a column with both flags would take the integer type.
    // The shown factories never set both.
    if (identity) return dialect.getIntType();
    if (clob) return dialect.getClobType();
    // The translator is chosen from the default value, so the default value decides the SQL type.
    // The type field is not consulted.
    BColumnTranslator trans = BColumnTranslator.makeTranslator(dialect, defaultValue);
    switch (trans.getSqlType().getOrdinal())
    {
      case BSqlType.SQL_INT:       return dialect.getIntType();
      case BSqlType.SQL_LONG:      return dialect.getLongType();
      case BSqlType.SQL_FLOAT:     return dialect.getFloatType();
      case BSqlType.SQL_DOUBLE:    return dialect.getDoubleType();
      // Dialects without a boolean type store booleans in their integer type.
      case BSqlType.SQL_BOOLEAN:   return dialect.supportsBooleanType() ? dialect.getBooleanType() : dialect.getIntType();
      // Without millisecond timestamps, a timestamp is stored in the long type.
      case BSqlType.SQL_TIMESTAMP: return dialect.supportsMillisecondTimestamp() ? dialect.getTimestampType() : dialect.getLongType();
      case BSqlType.SQL_DATE:      return dialect.supportsDateType() ? dialect.getDateType() : dialect.getTimestampType();
      case BSqlType.SQL_UUID:      return dialect.getUuidType();
      case BSqlType.SQL_BLOB:      return dialect.getBlobType();
      case BSqlType.SQL_CHAR:
        // A fixed-width translator's width wins over the column's own width. A width of zero or
        // less becomes 1, so width 0 with a "CHAR" type name gives "CHAR(1)".
        int w = trans instanceof BFixedWidthTranslator ? ((BFixedWidthTranslator)trans).getColumnWidth() : width;
        return dialect.getCharType() + "(" + (w > 0 ? w : 1) + ")";
      default:
        // Every other SQL type becomes a variable-length string. A width of zero or less takes
        // DEFAULT_WIDTH, so width -1 gives "(255)" after the dialect's varchar name.
        return dialect.getVarCharType() + "(" + (width > 0 ? width : DEFAULT_WIDTH) + ")";
    }
  }

  public String getName() { return name; }
  public Type getType() { return type; }
  public BValue getDefaultValue() { return defaultValue; }
  public int getWidth() { return width; }
  public boolean isKey() { return key; }
  public boolean isUnique() { return unique; }
  public boolean isIdentity() { return identity; }
  public boolean isClob() { return clob; }

  /** Width of a string column that names none. */
  public static final int DEFAULT_WIDTH = 255;

  private final String name;
  private final Type type;
  private final BValue defaultValue;
  private final int width;
  private final boolean key;
  private final boolean unique;
  private final boolean identity;
  private final boolean clob;
}
