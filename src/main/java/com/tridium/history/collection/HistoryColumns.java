/*
 * Builds the ordered, name-indexed column list for history records, either from a history config's
 * record properties or from stream column specs. Each column is kept both in a list for position
 * lookups and in a map for name lookups, and addColumn keeps the two in step.
 */
package com.tridium.history.collection;

import java.util.ArrayList;
import java.util.HashMap;

import javax.baja.collection.Column;
import javax.baja.collection.ColumnList;
import javax.baja.history.BHistoryConfig;
import javax.baja.history.BHistoryRecord;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BFacets;
import javax.baja.sys.BStruct;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Property;
import javax.baja.timezone.BTimeZone;

/**
 * HistoryColumns maps a BHistoryConfig's properties as columns.
 *
 */
public class HistoryColumns
  implements ColumnList
{

///////////////////////////////////////////////////////////////////////////
// Construction
///////////////////////////////////////////////////////////////////////////

  public static HistoryColumns getColumns(BHistoryConfig config)
  {
    // A fresh record from the config supplies the property set; each property becomes one column.
    BHistoryRecord rec = config.makeRecord();
    Property[] props = rec.getPropertiesArray();
    HistoryColumns columns = new HistoryColumns(props.length);
    for(int i=0; i<props.length; i++)
    {
      Property prop = props[i];
      BFacets facets = null;
      // A config property named after the column plus "Facets" supplies its facets; any exception
      // in the lookup leaves facets null.
      try { facets = (BFacets)config.get(prop.getName()+"Facets"); } catch (Exception e) {}
      if (prop.getType() == BAbsTime.TYPE)
      {
        // Timestamp columns always carry the config's time zone, added to any facets already
        // found.
        BTimeZone timeZone = config.getTimeZone();
        if (facets != null)
          facets = BFacets.make(facets, "TimeZone", timeZone);
        else
          facets = BFacets.make("TimeZone", timeZone);

        // showSeconds defaults to true unless the facets already set it.
        if (facets.get("showSeconds") == null)
          facets = BFacets.make(facets, "showSeconds", BBoolean.TRUE);
      }
      columns.addColumn(new PropertyColumn(props[i], null, facets));
    }
    return columns;
  }

  public static HistoryColumns getColumns(BStruct rec, ColumnSpec[] specs)
  {
    HistoryColumns columns = new HistoryColumns(specs.length);
    for (int i=0; i<specs.length; i++)
    {
      BFacets facets = specs[i].facets;
      String colName = specs[i].name;
      // A name without a dot that matches a property of rec becomes a PropertyColumn; any other
      // name is treated as a path, and PathColumn throws if it does not resolve against rec.
      if (colName.indexOf('.') == -1) {
        // no dot, this might be a property
        Property prop = rec.getProperty(specs[i].name);
        if (prop != null) columns.addColumn(new PropertyColumn(prop, specs[i].displayName, facets));
        else columns.addColumn(new PathColumn(rec, colName, specs[i].displayName, facets));
      }
      else {
        // this is a path
        columns.addColumn(new PathColumn(rec, colName, specs[i].displayName, facets));
      }
    }
    return columns;
  }

  public HistoryColumns(int initialCapacity)
  {
    list = new ArrayList<>(initialCapacity);
    table = new HashMap<>();
  }

  public void addColumn(Column column)
  {
    list.add(column);
    // put replaces an entry with the same name, so the map stops growing while the list grows. For
    // example, a second "value" makes sizes 2 and 1, and the exception follows after both
    // structures were already updated.
    table.put(column.getName(), column);
    if (list.size() != table.size())
    throw new BajaRuntimeException("Duplicate column: " + column.getName());
  }

  private ArrayList<Column> list;
  private HashMap<String, Column> table;

///////////////////////////////////////////////////////////////////////////
// ColumnList
///////////////////////////////////////////////////////////////////////////

  public int size()
  {
    return list.size();
  }

  public Column get(int index) { return list.get(index); }

  public Column get(String name) { return table.get(name); }

  public int indexOf(String name)
  {
    // Linear scan; returns the first match, or -1.
    for(int i=0, count=list.size(); i<count; i++)
      if (list.get(i).getName().equals(name)) return i;
    return -1;
  }

  public Column[] list()
  {
    // Returns a new array on each call.
    return list.toArray(new Column[list.size()]);
  }

}
