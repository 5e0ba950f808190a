// Stand-in for the framework's BQL engine (com.tridium.bql.RangeSet): the ranges of one field a
// query's predicate allows; "all" when the predicate does not limit the field.
package com.tridium.bql;

import java.util.ArrayList;
import java.util.List;

import javax.baja.sys.BObject;

public class RangeSet
{
  /** A set that does not limit the field. */
  public static RangeSet all() { return new RangeSet(); }

  public void add(Range r) { ranges.add(r); }

  public boolean isAll() { return ranges.isEmpty(); }
  public int getCount() { return ranges.size(); }
  public Range getRange(int i) { return ranges.get(i); }

  /** Order the ranges by their min (an open min first). */
  @SuppressWarnings("unchecked")
  public void sort()
  {
    ranges.sort((a, b) ->
    {
      if (a.min == null) return b.min == null ? 0 : -1;
      if (b.min == null) return 1;
      return ((Comparable<BObject>)a.min).compareTo(b.min);
    });
  }

  private final List<Range> ranges = new ArrayList<>();
}
