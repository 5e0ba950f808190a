/*
 * Tracks a rectangle spanned between a fixed lock point and the pointer and repaints it while
 * dragging. On release it replaces the whole selection with the glyphs inside it and returns to
 * NormalState.
 */
package com.tridium.wiresheet.states;

import com.tridium.wiresheet.BWireSheetPane;
import com.tridium.wiresheet.BWsCanvas;
import com.tridium.wiresheet.WsState;

import javax.baja.gx.BColor;
import javax.baja.gx.Graphics;
import javax.baja.gx.Point;
import javax.baja.gx.RectGeom;
import javax.baja.ui.event.BMouseEvent;

/**
 * RubberBandState handles drawing the rubber band box
 * to select multiple glyphs.
 */
public class RubberBandState
  extends WsState
{
  public RubberBandState(BWireSheetPane ws,
                         Point lock,
                         double mx, double my)
  {
    super(ws);
    this.lock = lock;
    computePoints(mx, my);

    ws.getScrollPane().setMouseCursor(rubberBandCursor);
  }

  //
  // Events
  //

  @Override
  public void mouseReleased(BMouseEvent event)
  {
    transition(new NormalState(ws));

    double mx = event.getX(), my = event.getY();
    computePoints(mx, my);

    selection.unselectAll();
    BWsCanvas canvas = ws.getCanvas();
    canvas.getRootGlyph().selectAllInPixelRect(new RectGeom(x, y, w, h));
    canvas.repaint();
  }

  @Override
  public void mouseDragged(BMouseEvent event)
  {
    double ox = x, oy = y, ow = w, oh = h;  // old points
    double mx = event.getX(), my = event.getY();
    computePoints(mx, my);

    // Repaints the union of the old and new boxes, padded by one pixel, so the previous outline is
    // erased as well.
    double dx = Math.min(x, ox);
    double dy = Math.min(y, oy);
    double dw = Math.max(x+w, ox+ow) - dx;
    double dh = Math.max(y+h, oy+oh) - dy;

    ws.getCanvas().repaint(dx-1, dy-1, dw+2, dh+2);
  }

  @Override
  public void mousePulsed(BMouseEvent event)
  {
    // A true result from pulseViewport is treated as a drag, so the band is recomputed and
    // repainted.
    if (pulseViewport(event))
      mouseDragged(event);
  }

  //
  // Paint FX
  //

  @Override
  public void paintFx(Graphics g)
  {
    g.setBrush(BColor.black);
    g.strokeRect(x, y, w, h);
  }

  //
  // Util
  //

  private void computePoints(double mx, double my)
  {
    // Normalizes the box so w and h are never negative: lock (100,50) and pointer (40,80) give x
    // 40, y 50, w 60, h 30.
    x = Math.min(lock.x, mx);
    y = Math.min(lock.y, my);
    w = Math.abs(lock.x-mx);
    h = Math.abs(lock.y-my);
  }

  //
  // Fields
  //

  private Point lock;
  private double x, y, w, h; // rubber band box
}
