// Stand-in for the framework's BQL filters (com.tridium.bql.filter.BFilterEntry): one column of a
// filter set and the filter on its values.
package com.tridium.bql.filter;

import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BValue;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BFilterEntry extends BComponent
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BFilterEntry.class);

  public BFilterEntry() {}

  public BFilterEntry(boolean active, String column, BValue filter)
  {
    this.activeValue = active;
    this.column = column;
    this.filterValue = filter;
  }

  /** An entry of a BQL filter (a filter value). */
  public BFilterEntry(boolean active, String column, javax.baja.bql.BIBqlFilter filter) { this(active, column, (BValue)filter); }

  /** The slots the entry is edited under (for their flags and facets). */
  public static final javax.baja.sys.Property active = newProperty(0, false, null);
  public static final javax.baja.sys.Property filter = newProperty(0, javax.baja.sys.BString.DEFAULT, null);

  public BValue getFilter() { return filterValue; }
  public void setFilter(BValue v) { filterValue = v; }
  public boolean getActive() { return activeValue; }
  public void setActive(boolean v) { activeValue = v; }
  /** The column's name as shown. */
  public String getLabel() { return column; }
  public void setLabel(String label) { column = label; }
  public boolean isActive() { return activeValue; }

  /** The BQL predicate, or "" when the entry is off or its filter gives none. */
  String getPredicate()
  {
    if (!activeValue || !(filterValue instanceof BAbsTimeFilter)) return "";
    return ((BAbsTimeFilter) filterValue).getPredicate(column);
  }

  boolean accept(BComplex record)
  {
    if (!activeValue || !(filterValue instanceof BAbsTimeFilter)) return true;
    return ((BAbsTimeFilter) filterValue).accept(record.get(column));
  }

  private boolean activeValue;
  private String column;
  private BValue filterValue;
}
