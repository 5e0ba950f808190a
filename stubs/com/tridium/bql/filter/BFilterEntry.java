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
    this.active = active;
    this.column = column;
    this.filter = filter;
  }

  public BValue getFilter() { return filter; }

  /** The BQL predicate, or "" when the entry is off or its filter gives none. */
  String getPredicate()
  {
    if (!active || !(filter instanceof BAbsTimeFilter)) return "";
    return ((BAbsTimeFilter) filter).getPredicate(column);
  }

  boolean accept(BComplex record)
  {
    if (!active || !(filter instanceof BAbsTimeFilter)) return true;
    return ((BAbsTimeFilter) filter).accept(record.get(column));
  }

  private boolean active;
  private String column;
  private BValue filter;
}
