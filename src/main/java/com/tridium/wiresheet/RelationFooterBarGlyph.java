/*
 * Paints the footer row of a component that lists attached relation source slots. It draws a pale
 * yellow strip across the width and, while a link is hovering, a highlight at one end.
 */
package com.tridium.wiresheet;

import javax.baja.gx.BColor;
import javax.baja.gx.Graphics;
import javax.baja.sys.BComponent;

/**
 * RelationFooterBarGlyph is for the footer
 * within a component for attached relation source slots
 */
public class RelationFooterBarGlyph
  extends FooterBarGlyph
{

///////////////////////////////////////////////////////////////
// Constructor
///////////////////////////////////////////////////////////////

  public RelationFooterBarGlyph(BWireSheetPane ws, BComponent component)
  {
    super(ws, component);
    this.component = component;
  }

///////////////////////////////////////////////////////////////
// Glyph
///////////////////////////////////////////////////////////////

  public void paint(Graphics g)
  {
    // paint relation footer background
    g.setBrush(BColor.make(0xFFFFCC));
    g.fillRect(0.5, 0.51, pw-2, ws.grid.wixel);

    //paint hilite if component is hilited
    if (getLinkOver() != 0)
    {
      // The hot-spot width is in grid cells, so it is multiplied by wixel to get pixels; with
      // wixel 12 and a width of 1 the strip is 12px wide. Over-state 1 shades the left strip with
      // the target color, and any other nonzero state shades the right strip with the source
      // color.
      int hotSpotWidth = getLinkHotSpotWidth() * ws.grid.wixel;
      if (getLinkOver() == 1)
      {
        g.setBrush(linkOverTarget);
        g.fillRect(0, 0, hotSpotWidth, ph);
      }
      else
      {
        g.setBrush(linkOverSource);
        g.fillRect(pw-hotSpotWidth, 0, hotSpotWidth, ph);
      }
    }
  }

///////////////////////////////////////////////////////////////
// Attributes
///////////////////////////////////////////////////////////////

  private BComponent component;
}
