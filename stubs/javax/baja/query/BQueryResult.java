// Stand-in for the framework's queries (javax.baja.query): what a query ord (such as "neql:")
// resolves to, the entities it found.
package javax.baja.query;

import java.util.ArrayList;
import java.util.List;

import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.tag.Entity;
import javax.baja.util.CloseableIterator;
import javax.baja.util.CloseableIteratorWrapper;

public class BQueryResult extends BObject
{
  public BQueryResult(List<Entity> results) { this(results, null, null); }
  /** The entities that the query found under the scope. */
  public BQueryResult(List<Entity> results, javax.baja.naming.OrdTarget scope, Object query) { this.results = new ArrayList<>(results); this.scope = scope; this.query = query; }

  public javax.baja.naming.OrdTarget getScope() { return scope; }
  public Object getQuery() { return query; }
  public java.util.stream.Stream<Entity> stream() { return results.stream(); }

  public CloseableIterator<Entity> getResults() { return new CloseableIteratorWrapper<>(results.iterator()); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BQueryResult.class);

  private final List<Entity> results;
  private final javax.baja.naming.OrdTarget scope;
  private final Object query;
}
