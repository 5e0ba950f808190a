/*
 * Bar under a component glyph's slots that links to the component itself rather than to a slot.
 * Its two ends act as link hot spots, and paint highlights whichever one the link state marks.
 */
package com.tridium.wiresheet;

import javax.baja.gx.Graphics;
import javax.baja.sys.BComponent;
import javax.baja.sys.Slot;

/**
 * FooterBarGlyph is used to render a horizontal bar
 * underneath a glyphs slots.
 *
 */
public class FooterBarGlyph
  extends Glyph
{

////////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////////

  public FooterBarGlyph(BWireSheetPane ws, BComponent component)
  {
    super(ws);
    this.component = component;
  }

  // 1 = source hot spot (right end), 2 = target hot spot (left end), 0 = none
  public int getLinkHotSpot(int p, int q)
  {
    if (q==0)
    {
      // The right end is tested first, so it wins when the two ends overlap. With ww 10 and a
      // width of 2, p 8 or 9 gives 1 and p 0 or 1 gives 2.
      if (p>=ww-getLinkHotSpotWidth()) return 1;
      if (p<getLinkHotSpotWidth()) return 2;
    }
    return 0;
  }

  public BComponent getLinkComponent() { return component; }

  public Slot getLinkSlot() { return null; }

  public void paint(Graphics g)
  {
    if (getLinkOver() != 0)
    {
      // The hot spot width is counted in grid cells and scaled by the wixel size here, so it
      // matches the glyph's painted size.
      int hotSpotWidth = getLinkHotSpotWidth() * ws.grid.wixel;

      if (getLinkOver() == 2)
      {
        g.setBrush(linkOverTarget);
        g.fillRect(0, 0, hotSpotWidth, ph);
      }
      else
      {
        g.setBrush(linkOverSource);
        g.fillRect(pw - hotSpotWidth, 0, hotSpotWidth, ph);
      }
    }
  }

////////////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////////////

  private BComponent component;

}
