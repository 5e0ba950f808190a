// Stand-in for the framework's collections (com.tridium.collection.GenericColumnList): the columns of
// rows that are components: one for each property of the first row (its name and value type).
package com.tridium.collection;

import java.util.ArrayList;
import java.util.List;

import javax.baja.collection.Column;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Type;

public class GenericColumnList
{
  public GenericColumnList(BComponent[] rows)
  {
    if (rows.length == 0) return;
    for (Property p : rows[0].getPropertiesArray())
    {
      Type t = rows[0].get(p).getType();
      String name = p.getName();
      columns.add(new Column()
      {
        public String getName() { return name; }
        public String getDisplayName(Context cx) { return name; }
        public Type getType() { return t; }
        public int getFlags() { return 0; }
        public BFacets getFacets() { return BFacets.NULL; }
      });
    }
  }

  public Column[] list() { return columns.toArray(new Column[0]); }

  private final List<Column> columns = new ArrayList<>();
}
