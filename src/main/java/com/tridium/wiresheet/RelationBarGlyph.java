/*
 * Slot bar for a relation-typed property. It is built through the relation-id constructor, so the
 * base slot stays null and the bar's name comes from the unescaped relation id. The property
 * itself is kept in this class's own field.
 */
package com.tridium.wiresheet;

import javax.baja.sys.BComponent;
import javax.baja.sys.Property;

/**
 * RelationBarGlyph is used to draw the relation slot bar
 * within a component.
 */
public class RelationBarGlyph
  extends SlotBarGlyph
{

///////////////////////////////////////////////////////////////
// Constructor
///////////////////////////////////////////////////////////////

  protected RelationBarGlyph(BWireSheetPane ws, ComponentGlyph parent, BComponent component,
                             Property property, String relationId)
  {
    super(ws, parent, component, relationId, false);
    this.property = property;
    this.isRelation = true;
  }

///////////////////////////////////////////////////////////////
// Glyph
///////////////////////////////////////////////////////////////

  public int getLinkHotSpot(int p, int q)
  {
    // Rows below the first never hit. On the first row, cells in the right hot spot report 1 and
    // cells in the left one report 2. The right check runs first, so a bar no wider than both
    // spots together resolves to 1.
    if (q != 0) return 0;
    if (p >= ww-getLinkHotSpotWidth()) return 1;
    if (p < getLinkHotSpotWidth()) return 2;
    return 0;
  }

///////////////////////////////////////////////////////////////
// Relation
///////////////////////////////////////////////////////////////

  public BComponent getRelateComponent(){return component;}

///////////////////////////////////////////////////////////////
// Fields
///////////////////////////////////////////////////////////////

  final Property property;
  final boolean isRelation;
  LinkGlyph relationGlyph;
}
