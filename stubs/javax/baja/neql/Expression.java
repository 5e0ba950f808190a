// Stand-in for the framework's NEQL engine (javax.baja.neql): a boolean expression on an entity's
// tags: a node of the parsed query (its node type and operands, see NeqlAst); the root of a query
// also tests entities (NeqlEntityEvaluator).
package javax.baja.neql;

import java.util.function.Predicate;

import javax.baja.tag.Entity;

public class Expression
  implements AstNode
{
  Expression(Predicate<Entity> predicate) { this.nodeType = 0; this.predicate = predicate; }

  protected Expression(int nodeType) { this.nodeType = nodeType; }

  public int getNodeType() { return nodeType; }

  boolean test(Entity entity)
  {
    if (predicate == null) throw new UnsupportedOperationException("only a query's predicate is evaluated");
    return predicate.test(entity);
  }

  private final int nodeType;
  Predicate<Entity> predicate;
}
