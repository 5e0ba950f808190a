package com.tridium.orion.util;

import com.tridium.orion.BLocalOrionDatabase;
import com.tridium.orion.OrionType;
import com.tridium.orion.sql.TableBuilder;

import javax.baja.rdb.ddl.AlterColumn;
import javax.baja.rdb.ddl.Column;
import javax.baja.rdb.ddl.CreateTable;
import javax.baja.rdb.ddl.DdlCommand;
import javax.baja.sys.Property;

/**
 * These are static helpers only; the class is abstract so it is never instantiated.
 */
public abstract class SchemaUpgradeUtil
{
  /*
   * Builds an AlterColumn for the given property from the column definition that createTable()
   * currently generates for the type, or returns null if no such column exists.
   */
  public static AlterColumn alterColumn(OrionType type, Property property, BLocalOrionDatabase db) {
    // The column definition is built fresh from the current table builder, so the alter reflects
    // the present schema and not what the database already holds.
    TableBuilder tb = new TableBuilder(db, type);
    DdlCommand[] ddl = tb.createTable();
    for (int i = 0; i < ddl.length; i++)
    {
      if (ddl[i] instanceof CreateTable)
      {
        CreateTable createTable = (CreateTable)ddl[i];
        Column[] columns = createTable.getColumns();
        for (int j = 0; j < columns.length; j++) {
          // Columns are matched by exact, case-sensitive name equality with the property name, and
          // the first match wins.
          if (columns[j].getName().equals(property.getName())) {
            return new AlterColumn(tb.getTableName(), columns[j]);
          }
        }
      }
    }
    // Null is returned when no CreateTable command is produced or no column matches, so callers
    // must check for null.
    return null;
  }
}
