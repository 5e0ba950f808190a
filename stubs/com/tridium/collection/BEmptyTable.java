// Stand-in for the framework's collections (com.tridium.collection): a table with no columns and no
// rows.
package com.tridium.collection;

import javax.baja.collection.BITable;
import javax.baja.collection.Column;
import javax.baja.collection.ColumnList;
import javax.baja.collection.TableCursor;
import javax.baja.sys.BIObject;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BEmptyTable<T extends BIObject>
  extends BObject
  implements BITable<T>
{
  public ColumnList getColumns()
  {
    return new ColumnList()
    {
      public int size() { return 0; }
      public Column get(int index) { throw new IndexOutOfBoundsException(String.valueOf(index)); }
      public Column get(String name) { return null; }
    };
  }

  public TableCursor<T> cursor()
  {
    return new TableCursor<T>()
    {
      public boolean next() { return false; }
      public T get() { return null; }
      public BIObject cell(Column column) { return null; }
      public void close() {}
    };
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BEmptyTable.class);
}
