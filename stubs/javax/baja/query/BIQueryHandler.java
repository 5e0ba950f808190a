// Stand-in for the framework's query support (javax.baja.query): an agent that answers the queries of a
// query scheme within a scope (e.g. a database of entities).
package javax.baja.query;

import javax.baja.naming.BOrd;
import javax.baja.naming.BOrdList;
import javax.baja.naming.OrdQuery;
import javax.baja.naming.OrdTarget;
import javax.baja.sys.BInterface;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.tag.Entity;
import javax.baja.util.CloseableIterator;

public interface BIQueryHandler extends BInterface
{
  /** True if this handler answers the scheme's queries within the scope. */
  boolean canHandle(OrdTarget scope, BQueryScheme scheme);

  /** The entities within the scope that match the query. */
  CloseableIterator<Entity> query(OrdTarget scope, OrdQuery query);

  /** Checks that each ord of the list parses (throws otherwise); nothing is resolved. */
  static void validateQueryOrds(BOrdList ords)
  {
    for (BOrd ord : ords) ord.parse();
  }

  Type TYPE = Sys.loadType(BIQueryHandler.class);
}
