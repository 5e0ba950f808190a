/*
 * Previews and applies a resize of one glyph on the wire sheet, carrying the other selected
 * component glyphs along with it. The constructor records the glyph's bounds. Each drag then
 * recomputes the box through computeResizeBox, which clamps the moved edges and copies the same
 * position and size change onto the other rectangles. Release returns to NormalState and commits
 * every new bound, in grid units, through one ResizeCommand.
 */
package com.tridium.wiresheet.states;

import com.tridium.util.ArrayUtil;
import com.tridium.wiresheet.BWireSheetPane;
import com.tridium.wiresheet.ComponentGlyph;
import com.tridium.wiresheet.Glyph;
import com.tridium.wiresheet.ResizeZone;
import com.tridium.wiresheet.WsState;
import com.tridium.wiresheet.commands.ResizeCommand;

import javax.baja.gx.BColor;
import javax.baja.gx.Graphics;
import javax.baja.gx.RectGeom;
import javax.baja.ui.event.BMouseEvent;
import javax.baja.util.BWsAnnotation;

/**
 * ResizeState handles resizing of Glyphs
 */
public class ResizeState extends WsState
{
  /**
   * Pixel bounds of the previewed box. They start as the glyph's bounds, and only the edges named
   * by the zone move.
   */
  private double x, y, w, h;
  private ResizeZone zone;  // current resize zone
  private ComponentGlyph[] otherGlyphs;  // other glyphs
  private RectGeom[] otherRects;
  
  public ResizeState(BWireSheetPane ws, ResizeZone zone, double mx, double my)
  {
    super(ws);
    this.zone = zone;

    x = zone.glyph.x;
    y = zone.glyph.y;
    w = zone.glyph.pw;
    h = zone.glyph.ph;

    ComponentGlyph[] sel = selection.getComponentGlyphs();
    // The zone's own glyph is taken out of the selection, so otherGlyphs holds only the glyphs
    // that follow it.
    otherGlyphs = (ComponentGlyph[])ArrayUtil.removeOne(sel, zone.glyph);

    otherRects  = new RectGeom[otherGlyphs.length];
    for(int i=0; i<otherRects.length; ++i)
    {
      ComponentGlyph o = otherGlyphs[i];
      otherRects[i] = new RectGeom(o.x-5, o.y-5, o.pw+10, o.ph+10);
    }

    computeResizeBox(mx, my);
    ws.getCanvas().repaint();
  }

  @Override
  public void mouseReleased(BMouseEvent event)
  {
    transition(new NormalState(ws));
    double mx = event.getX(), my = event.getY();
    computeResizeBox(mx, my);

    // Parallel arrays: slot 0 is the resized glyph, and slot i+1 is otherGlyphs[i] with the bounds
    // from otherRects[i].
    ComponentGlyph[] glyphs = new ComponentGlyph[otherGlyphs.length+1];
    BWsAnnotation[] annos   = new BWsAnnotation[glyphs.length];

    glyphs[0] = zone.glyph;
      // The int cast binds to each pixel value before the division by wixel, which turns the box
      // into grid units for the annotation.
      annos[0] = BWsAnnotation.make((int)x/ws.grid.wixel, (int) y/ws.grid.wixel, (int)w/ws.grid.wixel, (int)h/ws.grid.wixel);
    
    for(int i=0; i<otherGlyphs.length; ++i)
    {
      RectGeom r = otherRects[i];

      glyphs[i+1] = otherGlyphs[i];
        annos[i+1] = BWsAnnotation.make((int) r.x / ws.grid.wixel, (int) r.y / ws.grid.wixel, (int) r.width / ws.grid.wixel, (int) r.height / ws.grid.wixel);
    }
    
    new ResizeCommand(ws, glyphs, annos).invoke();
  }

  @Override
  public void mouseDragged(BMouseEvent event)
  {
    double mx = event.getX(), my = event.getY();
    computeResizeBox(mx, my);
    ws.getCanvas().repaint();
  }

  @Override
  public void mousePulsed(BMouseEvent event)
  {
    // When pulseViewport returns true, the pulse is handled like a drag, so the box is recomputed
    // and repainted.
    if (pulseViewport(event))
      mouseDragged(event);
  }

  private void computeResizeBox(double mx, double my)
  {
    mx = snapToGrid(mx);
    my = snapToGrid(my);

    // selected Glyph
    Glyph glyph = zone.glyph;

    //right resize zone
    if (zone.onRight())
    {
      // stop at left glyph edge
      if (mx < glyph.x+2*ws.grid.wixel) mx = glyph.x+2*ws.grid.wixel;
      // stop at right boundary
      if (mx > ws.grid.getWixelWidth()*ws.grid.wixel)
        mx = ws.grid.getWixelWidth()*ws.grid.wixel;
        
      // Example with wixel 10 and glyph.x 40: a pointer snapped to 35 is raised to 60, which gives
      // w 20, the two-wixel minimum.
      w = mx-glyph.x;
    }

    // left resize zone
    if (zone.onLeft())
    {
      // don't drag past right glyph edge
      if (mx > glyph.x+glyph.pw-2*ws.grid.wixel)
        mx = glyph.x+glyph.pw-2*ws.grid.wixel;
      // don't drag past left boundary
      if (mx < 0)
        mx = 0;

      // The left edge moves while the right edge stays at glyph.x+glyph.pw, so width grows as x
      // shrinks.
      x = mx;
      w = (glyph.x+glyph.pw)-mx;
    }

    // bottom resize zone
    if (zone.onBottom())
    {
      // stop at top glyph edge
      if (my < glyph.y+2*ws.grid.wixel)
        my = glyph.y+2*ws.grid.wixel;
      // stop on south boundary
      if (my > ws.grid.getWixelHeight()*ws.grid.wixel)
        my = ws.grid.getWixelHeight()*ws.grid.wixel;

      h = my-glyph.y;
    }

    // top resize zone
    if (zone.onTop())
    {
      // stop at bottom glyph edge
      if (my > glyph.y+glyph.ph-2*ws.grid.wixel)
        my = glyph.y+glyph.ph-2*ws.grid.wixel;
      // stop on north boundary
      if (my < 0)
        my = 0;

      y = my;
      h = (glyph.y+glyph.ph)-my;
    }

    // resize other glyph rects
    double dx = x-glyph.x;
    // These deltas, together with dx above, are measured from the glyph's stored bounds rather
    // than from the previous box, so recomputing never accumulates. Each other rectangle gets the
    // same shift and size change.
    double dy = y-glyph.y;
    double dw = w-glyph.pw;
    double dh = h-glyph.ph;
    for(int i=0; i<otherGlyphs.length; ++i)
    {
      ComponentGlyph g = otherGlyphs[i];
      RectGeom r = otherRects[i];
      r.x = g.x+dx;
      r.y = g.y+dy;
      r.width  = g.pw+dw;
      r.height = g.ph+dh;
    }
  }

  @Override
  public void paintFx(Graphics g)
  {
    // draw glyph's resize box
    g.setBrush(BColor.black);
    g.strokeRect(x, y, w, h);

    // draw other glyph rectangles
    for(int i=0; i<otherRects.length; ++i) g.stroke(otherRects[i]);
  }
}
