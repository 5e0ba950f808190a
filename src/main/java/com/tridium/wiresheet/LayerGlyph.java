/*
 * LayerGlyph is a container glyph that always covers the whole wiresheet grid and holds the glyphs
 * drawn on it. Its selection helpers hit-test only its direct children. Its print bounds and geom
 * are the union of those children's.
 */
package com.tridium.wiresheet;

import javax.baja.gx.RectGeom;

public class LayerGlyph extends Glyph
{

  LayerGlyph(BWireSheetPane ws)
  {
    super(ws);
  }

  public void layout()
  {
    // Sizing to the whole grid on every layout, before the children are laid out, lets contains
    // accept every cell.
    setWixelBounds(0, 0, ws.grid.getWixelWidth(), ws.grid.getWixelHeight());
    super.layout();
  }

/////////////////////////////////////////////////////////////////
// Selection
/////////////////////////////////////////////////////////////////

  public Glyph getSelectableGlyphAt(int p, int q)
  {
    // Only the topmost direct child at the cell is checked. If that child is not selectable, null
    // is returned even when a selectable child lies beneath it.
    Glyph glyph = childAt(p, q);
    if (glyph != null && glyph.isSelectable()) return glyph;
    return null;
  }

  public void selectAllInPixelRect(RectGeom r)
  {
    Glyph[] kids = getChildGlyphs();
    for(int i=0; i<kids.length; ++i)
    {
      Glyph kid = kids[i];
      if ( !kid.isSelectable() ) continue;

      int x = kid.x;
      int y = kid.y;
      int w = kid.pw;
      int h = kid.ph;
      // r is in pixels, and both the top-left corner and the far corner of the kid must fall
      // inside it.
      if (r.contains(x, y) && r.contains(x+w, y+h))
        ws.selection.select(kid);
    }
  }

/////////////////////////////////////////////////////////////////
// Printing
/////////////////////////////////////////////////////////////////

  public RectGeom getPrintBounds()
  {
    Glyph[] kids = getChildGlyphs();
    if (kids.length == 0) return new RectGeom(0.0, 0.0, 0.0, 0.0);

    // Starts from the first kid's bounds and grows that object in place with each later kid.
    RectGeom r = kids[0].getPrintBounds();
    for(int i=1; i<kids.length; ++i)
      RectGeom.bounds(r, kids[i].getPrintBounds(), r);
    return r;
  }

/////////////////////////////////////////////////////////////////
// Metrics
/////////////////////////////////////////////////////////////////

  public RectGeom getGeom()
  {
    Glyph[] kids = getChildGlyphs();
    RectGeom bounds = null;
    for(int i=0; i<kids.length; ++i)
    {
      RectGeom kidBounds = kids[i].getGeom();
      if (kidBounds != null)
      {
        if (bounds == null) bounds = kidBounds;
        else bounds = RectGeom.bounds(bounds, kidBounds, bounds);
      }
    }
    return bounds;
  }
}
