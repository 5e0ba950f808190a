// Stand-in for the framework's BQL engine (com.tridium.bql.collection.ColumnUtil): builds column
// lists for query tables.
package com.tridium.bql.collection;

import java.util.ArrayList;
import java.util.List;

import javax.baja.collection.Column;
import javax.baja.collection.ColumnList;
import javax.baja.sys.Property;
import javax.baja.sys.Slot;
import javax.baja.sys.Type;

public final class ColumnUtil
{
  /** One column for each frozen property of the type, in slot order. */
  public static ColumnList getPropertyColumns(Type type)
  {
    List<Column> cols = new ArrayList<>();
    for (Slot s : type.getSlots())
      if (s.isProperty()) cols.add(new PropertyColumn(null, (Property)s));
    return new ColumnList()
    {
      public int size() { return cols.size(); }
      public Column get(int index) { return cols.get(index); }
      public Column get(String name)
      {
        for (Column c : cols) if (c.getName().equals(name)) return c;
        return null;
      }
    };
  }

  private ColumnUtil() {}
}
