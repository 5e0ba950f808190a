// Stand-in for the framework engine's relation knob (com.tridium.sys.engine.NRelationKnob): the far
// end of a relation with an id that stays the same for as long as the relation does.
package com.tridium.sys.engine;

import javax.baja.naming.BOrd;
import javax.baja.sys.BComponent;
import javax.baja.sys.BRelation;
import javax.baja.sys.RelationKnob;

public class NRelationKnob extends RelationKnob
{
  public NRelationKnob(BComponent holder, BRelation relation)
  {
    super(holder, relation);
    this.id = System.identityHashCode(relation);
  }

  public BOrd getRelationOrd() { return getRelationComponent().getHandleOrd(); }
  public BOrd getEndpointOrd() { return getRelation().getEndpointOrd(); }

  public final int id;
}
