// Stand-in for the framework's NEQL engine (javax.baja.neql): a traverse query (node 16): the entities one relation away from the base (see NeqlAst).
package javax.baja.neql;

public class Traverse implements AstNode
{
  public Traverse(javax.baja.tag.Id relationId, boolean outbound, Expression predicate)
  {
    this.relationId = relationId; this.outbound = outbound; this.predicate = predicate;
  }

  public int getNodeType() { return 16; }
  public javax.baja.tag.Id getRelationId() { return relationId; }
  public boolean isOutbound() { return outbound; }
  /** The predicate the reached entities must meet; null for none. */
  public Expression getPredicate() { return predicate; }

  private final javax.baja.tag.Id relationId;
  private final boolean outbound;
  private final Expression predicate;
}
