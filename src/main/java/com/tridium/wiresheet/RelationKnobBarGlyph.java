/*
 * Slot bar for a relation knob attached to a component, identified only by its relation id. It has
 * no property, is always visible, and reports only a left hot spot when probed for link drags.
 */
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
    // Passes true for isRelationKnob. Unlike RelationBarGlyph, this bar leaves its own isRelation
    // false and its property null.
    super(ws, parent, component, relationId, true);
    this.isRelation = false;
  }

///////////////////////////////////////////////////////////////
// Glyph
///////////////////////////////////////////////////////////////

  public int getLinkHotSpot(int p, int q)
  {
    // Points off the first row give 0. On the first row, cells within the hot-spot width from the
    // left give 2 and all other cells give 0.
    if (q != 0) return 0;
    if (p < getLinkHotSpotWidth()) return 2;
    if (p < getLinkHotSpotWidth()) return 1;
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
