// Stand-in for the framework core (javax.baja.sys): the far side of a relation slot, as seen from the
// relation's endpoint: which component holds a relation to it, and with which id.
package javax.baja.sys;

public class RelationKnob
{
  public RelationKnob(BComponent holder, BRelation relation)
  {
    this.holder = holder;
    this.relation = relation;
  }

  public String getRelationId() { return relation.getId().getQName(); }
  public BComponent getRelationComponent() { return holder; }
  public BRelation getRelation() { return relation; }

  private final BComponent holder;
  private final BRelation relation;
}
