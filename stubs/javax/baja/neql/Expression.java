// Stand-in for the framework's NEQL engine (javax.baja.neql): a boolean expression on an entity's
// tags.
package javax.baja.neql;

import java.util.function.Predicate;

import javax.baja.tag.Entity;

public class Expression
{
  Expression(Predicate<Entity> predicate) { this.predicate = predicate; }

  boolean test(Entity entity) { return predicate.test(entity); }

  private final Predicate<Entity> predicate;
}
