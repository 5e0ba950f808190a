// Stand-in for the framework's data tables (com.tridium.data): writes a data table (column names,
// then rows of cells as text).
package com.tridium.data;

import java.io.DataOutput;
import java.io.IOException;

import javax.baja.sys.BIObject;
import javax.baja.sys.Context;

public final class DataTableEncoder
{
  private DataTableEncoder() {}

  public static void encode(BDataTable table, DataOutput out, Context cx) throws IOException
  {
    out.writeInt(table.columns.size());
    for (BDataTable.DataColumn c : table.columns) out.writeUTF(c.name);
    out.writeInt(table.rows.size());
    for (BIObject[] row : table.rows)
      for (int i = 0; i < table.columns.size(); i++)
        out.writeUTF(i < row.length && row[i] != null ? row[i].toString() : "");
  }
}
