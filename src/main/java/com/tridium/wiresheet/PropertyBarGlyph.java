/*
 * Draws one property's slot bar: on top of the name drawn by SlotBarGlyph it shows the property's
 * current value as text, pushed to the right edge of the bar. It also takes status colors for the
 * bar when the value carries a status and the wiresheet options turn status colors on. calcWidth
 * refreshes the value text before measuring it, so the measured width matches the text that
 * paintValue later draws during the base paint.
 */
package com.tridium.wiresheet;

import com.tridium.ui.theme.Theme;

import javax.baja.gx.BColor;
import javax.baja.gx.BFont;
import javax.baja.gx.Graphics;
import javax.baja.status.BIStatus;
import javax.baja.status.BStatus;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BLink;
import javax.baja.sys.BObject;
import javax.baja.sys.BRelation;
import javax.baja.sys.BValue;
import javax.baja.sys.BasicContext;
import javax.baja.sys.Property;

/**
 * PropertyBarGlyph is used to draw the property slot bar
 * within a component.
 */
public class PropertyBarGlyph
    extends SlotBarGlyph
{

///////////////////////////////////////////////////////////////
// Constructor
///////////////////////////////////////////////////////////////

  protected PropertyBarGlyph(BWireSheetPane ws, ComponentGlyph parent, BComponent component, Property property)
  {
    super(ws, parent, component, property);
    this.property = property;
    // The value is classified once, at construction. A link value is never also counted as a
    // relation, so at most one of isLink and isRelation is true.
    BObject value = component.get(property);
    isLink = value instanceof BLink;
    isRelation = !isLink && (value instanceof BRelation);
    isComponent = value instanceof BComponent;
  }

///////////////////////////////////////////////////////////////
// Attributes
///////////////////////////////////////////////////////////////

  public void updateValueString()
  {
    BValue value = (BValue)component.get(property);
    BFacets facets = component.getSlotFacets(property);
    // The slot's facets are combined with the pane context, so the text is formatted with this
    // slot's facets.
    valueString = value.toString(new BasicContext(ws.context, facets));

    //if there is a status value, set background and foreground colors
    if (value instanceof BIStatus && BWsOptions.make().getShowStatusColors())
    {
      BStatus status = ((BIStatus)value).getStatus();
      statusBg = (BColor)status.getBackgroundColor(null);
      statusFg = (BColor)status.getForegroundColor(null);
    }
    repaint();
  }

///////////////////////////////////////////////////////////////
// Glyph
///////////////////////////////////////////////////////////////

  public void paintValue(Graphics g)
  {
    // measure value string
    double w = g.getFont().width(valueString);

    //don't overlap into name,don't go past right edge
    double valueX = Math.max(nameX + nameWidth + 5, pw - w - 2);

    // The value starts at whichever is larger: just past the name, or right-aligned with a 2px
    // margin. With nameWidth 40, pw 200 and a 60px value this is max(48, 138) = 138. A 180px value
    // instead starts at 48, right after the name.
    g.drawString(valueString, valueX, ws.grid.wixel - 2);
  }

  double calcWidth()
  {
    // Refreshes valueString, which also triggers a repaint, so the width is measured on the text
    // that will be drawn. For example, a 40px name and a 30px value give 6+40 from the base plus
    // 30+10, which is 86.
    updateValueString();
    BFont font = (BFont)Theme.wiresheet().glyph().getFont(this);
    return super.calcWidth() + WsController.getFont(font, ws.grid.wixel-2).width(valueString) + 10;
  }

///////////////////////////////////////////////////////////////
// Fields
///////////////////////////////////////////////////////////////

  final Property property;
  final boolean isLink;
  final boolean isRelation;
  final boolean isComponent;
  private String valueString = "?";

///////////////////////////////////////////////////////////////
// Link Fields
///////////////////////////////////////////////////////////////

  LinkGlyph linkGlyph;

}
