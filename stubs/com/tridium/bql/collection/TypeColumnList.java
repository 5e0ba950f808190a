// Stand-in for the framework's BQL engine (com.tridium.bql.collection.TypeColumnList): the columns of
// a table whose rows are of one type: a property column per property of a complex type, else one
// column holding the row value itself.
package com.tridium.bql.collection;

import java.util.ArrayList;
import java.util.List;

import javax.baja.collection.Column;
import javax.baja.collection.ColumnList;
import javax.baja.sys.BComplex;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Type;

public class TypeColumnList
  implements ColumnList
{
  public TypeColumnList(Type type, Context cx)
  {
    Object o = type.getInstance();
    if (o instanceof BComplex)
      for (Property p : ((BComplex)o).getPropertiesArray()) columns.add(new PropertyColumn(null, p));
    else
      columns.add(new BqlColumn()
      {
        public String getName() { return type.getTypeName(); }
        public Type getType() { return type; }
      });
  }

  public int size() { return columns.size(); }
  public Column get(int index) { return columns.get(index); }
  public Column get(String name)
  {
    for (Column c : columns) if (c.getName().equals(name)) return c;
    return null;
  }

  private final List<Column> columns = new ArrayList<>();
}
