// Stand-in for the framework's BQL engine (com.tridium.bql.SelectQuery): a parsed BQL select: its
// ORDER BY columns and, per field, the ranges its WHERE predicate allows. The parser is not part of
// this tree; the query is built with its parts.
package com.tridium.bql;

import java.util.HashMap;
import java.util.Map;

import javax.baja.bql.BqlQuery;
import javax.baja.query.BOrderByColumn;
import javax.baja.sys.Type;

public class SelectQuery extends BqlQuery
{
  public SelectQuery(String body, BOrderByColumn[] ordering, Map<String, RangeSet> ranges)
  {
    super(body);
    this.select = new Select(ordering);
    if (ranges != null) this.ranges.putAll(ranges);
  }

  public Select getSelect() { return select; }

  public boolean hasPredicate() { return !ranges.isEmpty(); }

  /** The ranges of the field the predicate allows (all when it does not limit the field). */
  public RangeSet getRange(String field, Type type, boolean exact)
  {
    RangeSet r = ranges.get(field);
    return r == null ? RangeSet.all() : r;
  }

  public static class Select
  {
    Select(BOrderByColumn[] cols) { this.ordering = new Ordering(cols == null ? new BOrderByColumn[0] : cols); }
    public boolean hasOrdering() { return ordering.cols.length > 0; }
    public Ordering getOrdering() { return ordering; }
    private final Ordering ordering;
  }

  public static class Ordering
  {
    Ordering(BOrderByColumn[] cols) { this.cols = cols; }
    public BOrderByColumn[] getOrderByColumns() { return cols.clone(); }
    private final BOrderByColumn[] cols;
  }

  private final Select select;
  private final Map<String, RangeSet> ranges = new HashMap<>();
}
