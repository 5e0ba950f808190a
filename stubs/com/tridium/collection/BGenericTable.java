// Stand-in for the framework's collections (com.tridium.collection): a table over an array of
// components; its columns are the properties of the rows (in the order they first appear), a cell
// is a row's value of that property.
package com.tridium.collection;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.baja.collection.BITable;
import javax.baja.collection.Column;
import javax.baja.collection.ColumnList;
import javax.baja.collection.TableCursor;
import javax.baja.sys.BComponent;
import javax.baja.sys.BIObject;
import javax.baja.sys.BObject;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BGenericTable<T extends BComponent> extends BObject implements BITable<T>
{
  public BGenericTable(BComponent[] rows)
  {
    this.rows = rows.clone();
    Map<String, Column> cols = new LinkedHashMap<>();
    for (BComponent row : this.rows)
      for (Property p : row.getPropertiesArray())
        cols.computeIfAbsent(p.getName(), n -> () -> n);
    this.columns = new ArrayList<>(cols.values());
  }

  public int size() { return rows.length; }

  @SuppressWarnings("unchecked")
  public T get(int index) { return (T)rows[index]; }

  public ColumnList getColumns()
  {
    return new ColumnList()
    {
      public int size() { return columns.size(); }
      public Column get(int index) { return columns.get(index); }
      public Column get(String name) { for (Column c : columns) if (c.getName().equals(name)) return c; return null; }
    };
  }

  public TableCursor<T> cursor()
  {
    return new TableCursor<T>()
    {
      public boolean next() { return ++at < rows.length; }
      public T get() { return BGenericTable.this.get(at); }
      public BIObject cell(Column column) { return rows[at].get(column.getName()); }
      public void close() {}
      private int at = -1;
    };
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BGenericTable.class);

  private final BComponent[] rows;
  private final List<Column> columns;
}
