// Stand-in for the framework's query model (javax.baja.query.BQuery): a query as a tree: its
// projection (the columns), extent (what is queried), predicate (where), grouping, having and
// ordering, each a child part; built with select/from/where.
package javax.baja.query;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BQuery extends BQueryNode
{
  public BQuery select(BProjection projection) { part("projection", projection); return this; }
  public BQuery from(BExtent extent) { part("extent", extent); return this; }
  public BQuery where(BExpression predicate) { part("predicate", predicate); return this; }
  public BQuery groupBy(BGrouping grouping) { part("grouping", grouping); return this; }
  public BQuery having(BExpression having) { part("having", having); return this; }
  public BQuery orderBy(BOrdering ordering) { part("ordering", ordering); return this; }

  /** Removes every part. */
  public BQuery reset()
  {
    for (String n : PARTS) part(n, null);
    return this;
  }
  private static final String[] PARTS = { "projection", "extent", "predicate", "grouping", "having", "ordering" };

  public boolean hasProjection() { return part("projection") != null; }
  public BProjection getProjection() { return (BProjection)part("projection"); }
  public boolean hasExtent() { return part("extent") != null; }
  public BExtent getExtent() { return (BExtent)part("extent"); }
  public boolean hasPredicate() { return part("predicate") != null; }
  public BExpression getPredicate() { return (BExpression)part("predicate"); }
  public boolean hasGrouping() { return part("grouping") != null; }
  public BGrouping getGrouping() { return (BGrouping)part("grouping"); }
  public boolean hasHaving() { return part("having") != null; }
  public BExpression getHaving() { return (BExpression)part("having"); }
  public boolean hasOrdering() { return part("ordering") != null; }
  public BOrdering getOrdering() { return (BOrdering)part("ordering"); }

  public static final Type TYPE = Sys.loadType(BQuery.class);
  public Type getType() { return TYPE; }
}
