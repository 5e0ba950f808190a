/*
 * Builds the SQL names used for Orion types and properties. A table name is the module name, an
 * underscore and the type name, and a column name is the property name. Constraint and index names
 * join the table and column names and are shortened to the length limit that the database's RDBMS
 * dialect allows.
 */
package com.tridium.orion;

import com.tridium.rdb.jdbc.RdbmsDialect;

import javax.baja.sys.BComponent;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BNameFactory
  extends BComponent
{

  public String getTableName(BOrionDatabase db, OrionType t)
  {
    return t.getModule().getModuleName() + '_' + t.getTypeName();
  }

  public String getColumnName(BOrionDatabase db, OrionType t, Property p)
  {
    return p.getName();
  }

  public String getConstraintName(BOrionDatabase db, OrionType t, Property p, String constraint, boolean primaryKey)
  {
    String table = getTableName(db, t);
    // A primary-key constraint covers the whole key rather than one property, so its column part
    // is empty and the name is the table name plus the suffix.
    String column = primaryKey ? "" : getColumnName(db, t, p);
    // get dialect
    RdbmsDialect dialect = (RdbmsDialect) (db.getRdbms().getRdbmsContext());
    // check for max characters allowed for a constraint name
    int max = dialect.getMaxConstraintName() - constraint.length();
    int tlen = table.length(), clen = column.length();
    if (tlen+clen <= max) return table+column+constraint;
    // Only a part longer than half the budget is cut, so a short part never gives its spare room
    // to a long one. For example, with max 30, a 40-character table and a 10-character column,
    // half is 15: the table is cut to 15 and the column stays at 10, giving 25 characters plus the
    // suffix.
    int half = max / 2;
    if (tlen > half) table = table.substring(0, half);
    if (clen > half) column = column.substring(0, half);
    return table+column+constraint;
  }

  public String getIndexName(BOrionDatabase db, OrionType t, Property p)
  {
    String table = getTableName(db, t);
    String column = getColumnName(db, t, p);
    // get dialect
    RdbmsDialect dialect = (RdbmsDialect) (db.getRdbms().getRdbmsContext());
    // check for max characters allowed for an index name
    int max = dialect.getMaxIndexName();
    int tlen = table.length(), clen = column.length();
    if (tlen+clen <= max) return table+column;
    // Index names are trimmed by the same halving rule as constraint names, but with no suffix, so
    // the whole dialect limit is shared by the table and column parts.
    int half = max / 2;
    if (tlen > half) table = table.substring(0, half);
    if (clen > half) column = column.substring(0, half);
    return table+column;
  }

////////////////////////////////////////////////////////////////
// BComponent
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNameFactory.class);

  /**
   * Shared default instance, which a database can return from getNameFactory.
   */
  public static BNameFactory INSTANCE = new BNameFactory();

}
