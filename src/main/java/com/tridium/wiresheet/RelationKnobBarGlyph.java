package com.tridium.wiresheet;

import javax.baja.sys.BComponent;
import javax.baja.sys.Property;

/**
 * RelationKnobBarGlyph is used to draw the relation knob slot bar
 * within a component.
 */
public class RelationKnobBarGlyph
  extends SlotBarGlyph
{

///////////////////////////////////////////////////////////////
// Constructor
///////////////////////////////////////////////////////////////

  protected RelationKnobBarGlyph(BWireSheetPane ws, ComponentGlyph parent, BComponent component,
                                 String relationId)
  {
    // isRelationKnob true selects the relation id constructor, so slot and property stay null.
    super(ws, parent, component, relationId, true);
    this.isRelation = false;
  }

///////////////////////////////////////////////////////////////
// Glyph
///////////////////////////////////////////////////////////////

  public int getLinkHotSpot(int p, int q)
  {
    if (q != 0) return 0;
    // Returns 2 for the left end and 1 for the right end; the left check runs first and wins when
    // the bar is narrower than two hot spots.
    if (p < getLinkHotSpotWidth()) return 2;
    if (p >= ww-getLinkHotSpotWidth()) return 1;
    return 0;
  }

///////////////////////////////////////////////////////////////
// Relation
///////////////////////////////////////////////////////////////

  public BComponent getRelateComponent(){return component;}

///////////////////////////////////////////////////////////////
// Fields
///////////////////////////////////////////////////////////////

  final Property property = null;
  final boolean isRelation;
  LinkGlyph relationGlyph;
}
