// Stand-in for the framework's data tables (com.tridium.data.BDataRow): one row of a data table,
// its cells by column.
package com.tridium.data;

import javax.baja.collection.Column;
import javax.baja.sys.BIObject;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BDataRow
  extends BObject
{
  BDataRow(BDataTable table, BIObject[] cells) { this.table = table; this.cells = cells; }

  /** The cell of the column, or null. */
  public BIObject get(Column column)
  {
    int i = table.columns.indexOf(column);
    return i < 0 || i >= cells.length ? null : cells[i];
  }

  /** The cell of the column, or null. */
  public BIObject cell(Column column) { return get(column); }

  /** The cell of the column index. */
  public BIObject get(int index) { return index < cells.length ? cells[index] : null; }

  public String toString() { return java.util.Arrays.toString(cells); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDataRow.class);

  private final BDataTable table;
  private final BIObject[] cells;
}
