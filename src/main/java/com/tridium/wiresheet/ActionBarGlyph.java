/*
 * Slot bar glyph for one action of a component: the action goes to the slot bar base constructor
 * and is also kept in a final field here.
 */
package com.tridium.wiresheet;

import javax.baja.sys.Action;
import javax.baja.sys.BComponent;

/**
 * ActionBar
 *
 */
public class ActionBarGlyph extends SlotBarGlyph
{

//////////////////////////////////////////////////////////////////////////
// Constructor
//////////////////////////////////////////////////////////////////////////

  protected ActionBarGlyph(BWireSheetPane ws, ComponentGlyph parent, BComponent component, Action action)
  {
    super(ws, parent, component, action);
    // Kept as an Action so the action can be read without a cast.
    this.action = action;
  }

  final Action action;

}
