// Stand-in for the framework's NEQL engine (javax.baja.neql): the "neql:" ord scheme. Its body is a
// NEQL predicate; resolved on a component it gives the components of that tree (the base and its
// descendants) whose tags pass the predicate, as a query result.
package javax.baja.neql;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import javax.baja.naming.UnresolvedException;
import javax.baja.query.BQueryResult;
import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.tag.Entity;

public final class BNeqlScheme
{
  public static final BNeqlScheme INSTANCE = new BNeqlScheme();

  private BNeqlScheme() {}

  public String getId() { return "neql"; }

  public BQueryResult resolve(BObject base, String body, Context cx)
  {
    BComponent root = base instanceof BComponent ? (BComponent)base : Sys.getStation();
    String predicate = body.trim();
    if (predicate.startsWith("traverse ")) return traverse(base, predicate.substring(9).trim(), cx);
    Predicate<Entity> test = NeqlEntityEvaluator.makePredicate(predicate, cx);
    List<Entity> found = new ArrayList<>();
    collect(root, test, found);
    return new BQueryResult(found);
  }

  /** "traverse rel-> [where (pred)]" (or rel<-): the base's outbound (inbound) relations of that id,
   *  their endpoints that pass the predicate. */
  private static BQueryResult traverse(BObject base, String body, Context cx)
  {
    if (!(base instanceof Entity)) throw new UnresolvedException("neql traverse needs an entity base");
    int where = body.indexOf(" where ");
    String rel = (where < 0 ? body : body.substring(0, where)).trim();
    boolean inbound = rel.endsWith("<-");
    if (!inbound && !rel.endsWith("->")) throw new UnresolvedException("neql traverse needs -> or <-: " + body);
    javax.baja.tag.Id id = javax.baja.tag.Id.newId(rel.substring(0, rel.length() - 2).trim());
    Predicate<Entity> test = where < 0 ? e -> true : NeqlEntityEvaluator.makePredicate(body.substring(where + 7), cx);
    List<Entity> found = new ArrayList<>();
    for (javax.baja.tag.Relation r : ((Entity)base).relations().getAll())
      if (r.getId().equals(id) && r.isInbound() == inbound && r.getEndpoint() != null && test.test(r.getEndpoint())) found.add(r.getEndpoint());
    return new BQueryResult(found);
  }

  private static void collect(BComponent c, Predicate<Entity> test, List<Entity> found)
  {
    if (test.test(c)) found.add(c);
    for (BComponent kid : c.getChildComponents()) collect(kid, test, found);
  }
}
