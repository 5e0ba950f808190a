// Stand-in for the framework's BQL filters (com.tridium.bql.filter.BFilterSet): a set of column
// filters (its BFilterEntry children), all of which a record must pass.
package com.tridium.bql.filter;

import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BFilterSet extends BComponent
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BFilterSet.class);

  /** The entries' BQL predicates joined with "and". */
  public String getPredicate()
  {
    StringBuilder s = new StringBuilder();
    for (BFilterEntry e : getChildren(BFilterEntry.class))
    {
      String p = e.getPredicate();
      if (p.isEmpty()) continue;
      if (s.length() > 0) s.append(" and ");
      s.append(p);
    }
    return s.toString();
  }

  /** Whether any entry is switched on. */
  public boolean anyActive()
  {
    for (BFilterEntry e : getChildren(BFilterEntry.class)) if (e.isActive()) return true;
    return false;
  }

  /** Whether the record passes every entry. */
  public boolean accept(BComplex record)
  {
    for (BFilterEntry e : getChildren(BFilterEntry.class)) if (!e.accept(record)) return false;
    return true;
  }
}
