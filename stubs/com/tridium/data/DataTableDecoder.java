// Stand-in for the framework's data tables (com.tridium.data): reads what DataTableEncoder wrote
// (cells as strings).
package com.tridium.data;

import java.io.DataInput;
import java.io.IOException;

import javax.baja.sys.BFacets;
import javax.baja.sys.BString;

public final class DataTableDecoder
{
  private DataTableDecoder() {}

  public static BDataTable decode(DataInput in) throws IOException
  {
    BDataTable t = new BDataTable();
    int cols = in.readInt();
    for (int i = 0; i < cols; i++) t.addColumn(in.readUTF(), BString.TYPE, 0, BFacets.NULL);
    int rows = in.readInt();
    t.startRows();
    for (int r = 0; r < rows; r++)
    {
      t.startRow();
      for (int i = 0; i < cols; i++) t.set(BString.make(in.readUTF()), BFacets.NULL);
      t.endRow();
    }
    return t;
  }
}
