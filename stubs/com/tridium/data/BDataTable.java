// Stand-in for the framework's data tables (com.tridium.data): a table of values built column by
// column, then row by row (addColumn, startRows, startRow, set a cell a column, endRow).
package com.tridium.data;

import java.util.ArrayList;
import java.util.List;

import javax.baja.collection.BITable;
import javax.baja.collection.Column;
import javax.baja.collection.ColumnList;
import javax.baja.collection.TableCursor;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIObject;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BDataTable
  extends BObject
  implements javax.baja.data.BIDataTable<BDataRow>
{
  public void addColumn(String name, Type type, int flags, BFacets facets)
  {
    columns.add(new DataColumn(name, type, flags, facets == null ? BFacets.NULL : facets));
  }

  /** A column shown under a display name other than its name. */
  public void addColumn(String name, String displayName, Type type, int flags, BFacets facets)
  {
    addColumn(name, type, flags, facets);
    columns.get(columns.size() - 1).displayName = displayName;
  }

  public void startRows() {}
  public void endRows() {}
  public void startRow() { row = new ArrayList<>(); }
  public void set(BIObject value, BFacets facets) { row.add(value); }
  public void set(String value, BFacets facets) { row.add(javax.baja.sys.BString.make(value)); }
  public void endRow() { rows.add(row.toArray(new BIObject[0])); row = null; }

  public ColumnList getColumns()
  {
    return new ColumnList()
    {
      public int size() { return columns.size(); }
      public Column get(int index) { return columns.get(index); }
      public Column get(String name) { for (DataColumn c : columns) if (c.name.equals(name)) return c; return null; }
    };
  }

  public TableCursor<BDataRow> cursor()
  {
    return new TableCursor<BDataRow>()
    {
      public boolean next() { return ++at < rows.size(); }
      public BDataRow get() { return new BDataRow(BDataTable.this, rows.get(at)); }
      public BIObject cell(Column column) { int i = columns.indexOf(column); return i < 0 || i >= rows.get(at).length ? null : rows.get(at)[i]; }
      /** The current row, of this table. */
      public javax.baja.collection.Row<BDataRow> row()
      {
        BDataRow r = get();
        return new javax.baja.collection.AbstractRow<BDataRow>(BDataTable.this, r) { public BIObject cell(Column column) { return r.get(column); } };
      }
      public void close() {}
      private int at = -1;
    };
  }

  /** One column: name, type of its values, flags and facets. */
  public static final class DataColumn implements Column
  {
    DataColumn(String name, Type type, int flags, BFacets facets) { this.name = name; this.type = type; this.flags = flags; this.facets = facets; }
    public String getName() { return name; }
    public BFacets getFacets() { return facets; }
    public Type getType() { return type; }
    public int getFlags() { return flags; }
    public String getDisplayName(javax.baja.sys.Context cx) { return displayName == null ? name : displayName; }
    String displayName;
    final String name;
    final Type type;
    final int flags;
    final BFacets facets;
  }

  final List<DataColumn> columns = new ArrayList<>();
  final List<BIObject[]> rows = new ArrayList<>();
  private List<BIObject> row;

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDataTable.class);
}
