// Stand-in for the framework's data tables (com.tridium.data): copies any table into a BDataTable
// (cells as strings).
package com.tridium.data;

import javax.baja.collection.BITable;
import javax.baja.collection.Column;
import javax.baja.collection.TableCursor;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIObject;
import javax.baja.sys.BString;

public final class BToDataTable
{
  private BToDataTable() {}

  public static BDataTable toDataTable(BITable<?> table)
  {
    if (table instanceof BDataTable) return (BDataTable)table;
    BDataTable t = new BDataTable();
    Column[] cols = table.getColumns().list();
    for (Column c : cols) t.addColumn(c.getName(), BString.TYPE, 0, c.getFacets());
    t.startRows();
    try (TableCursor<?> cur = table.cursor())
    {
      while (cur.next())
      {
        t.startRow();
        for (Column c : cols)
        {
          BIObject v = cur.cell(c);
          t.set(BString.make(v == null ? "" : v.toString()), BFacets.NULL);
        }
        t.endRow();
      }
    }
    return t;
  }
}
