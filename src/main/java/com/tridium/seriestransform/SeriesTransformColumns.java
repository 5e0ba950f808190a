/*
 * Holds an ordered set of uniquely named columns, all added once from the array given to the
 * constructor. Each column is stored twice: in a list, which fixes the index order used by size,
 * get(int), indexOf and list, and in a map keyed by name, which answers get(String). Both are
 * filled only through addColumn, which also rejects a repeated name.
 */
package com.tridium.seriestransform;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.baja.collection.Column;
import javax.baja.collection.ColumnList;
import javax.baja.sys.BFacets;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.CursorException;
import javax.baja.sys.Property;
import javax.baja.sys.SlotCursor;
import javax.baja.sys.Type;

/**
 * Default implementation to support the ColumnList interface.
 */
public final class SeriesTransformColumns
  implements ColumnList
{

////////////////////////////////////////////////////////////////
// Constructors
////////////////////////////////////////////////////////////////

  /**
   * Public constructor
   */
  public SeriesTransformColumns(SeriesColumn[] extraColumns)
  {
    // Columns keep the array's order, and a repeated name anywhere in the array makes construction
    // throw.
    for (SeriesColumn column : extraColumns) addColumn(column);
  }

////////////////////////////////////////////////////////////////
// Implementation
////////////////////////////////////////////////////////////////

  private void initColumns(SlotCursor<Property> slots)
  {
    while (slots.next())
    {
      try
      {
        Property p = slots.property();
        String displayName = p.getDefaultDisplayName(null);
        Type type = p.getType();
        int flags = p.getDefaultFlags();
        BFacets facets = p.getFacets();

        Column c = new SeriesColumn(p.getName(), displayName, type, flags, facets);
        addColumn(c);
      }
      catch (CursorException ce)
      {
        //Do nothing
      }
    }
  }

  private void addColumn(Column column)
  {
    // The column goes into the list before the name check, so when a duplicate is rejected it is
    // already in the list.
    list.add(column);

    table.put(column.getName(), column);

    // Duplicates are found by comparing sizes: for names a, b, a, the third add grows the list to
    // 3 while the map put overwrites key a and stays at 2, so the sizes differ and a
    // BajaRuntimeException is thrown.
    if (list.size() != table.size())
    {
      throw new BajaRuntimeException("Duplicate column: " + column.getName());
    }
  }

////////////////////////////////////////////////////////////////
// ColumnList
////////////////////////////////////////////////////////////////

  /**
   * Get list size
   */
  public int size() { return list.size(); }

  /**
   * Get Column by index
   */
  public Column get(int index) { return list.get(index); }

  /**
   * Get Column by property name.
   *
   * @return null if not found.
   */
  public Column get(String name) { return table.get(name); }

  /**
   * Return the index or -1 if not found.
   */
  public int indexOf(String name)
  {
    // Linear scan by name; because addColumn rejects repeated names, the first match is the only
    // match.
    int count = list.size();
    for (int i = 0; i < count; i++)
      if (list.get(i).getName().equals(name)) return i;
    return -1;
  }

  /**
   * Return an array of the table's columns.
   */
  public Column[] list()
  {
    // Copies into a new array, so changes a caller makes to the returned array leave this list as
    // it was.
    return list.toArray(new Column[list.size()]);
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  private final Map<String, Column> table = new HashMap<>();
  private final List<Column> list = new ArrayList<>();

}
