/*
 * Handles input while the pointer is over the thumbnail. Ctrl with the arrows or the wheel zooms,
 * and a click centers the main viewport on the clicked thumbnail point. A press followed by a drag
 * hands off to ThumbnailDragState when Ctrl is held, or to ViewportDragState otherwise, and moving
 * off the thumbnail returns to NormalState.
 */
package com.tridium.wiresheet.states;

import com.tridium.wiresheet.BThumbnail;
import com.tridium.wiresheet.BWireSheetPane;
import com.tridium.wiresheet.WsState;

import javax.baja.gx.Point;
import javax.baja.gx.RectGeom;
import javax.baja.ui.event.BKeyEvent;
import javax.baja.ui.event.BMouseEvent;
import javax.baja.ui.event.BMouseWheelEvent;

/**
 * ThumbnailOverState handles when the mouse is over the thumbnail
 * window but not the main canvas.
 */
public class ThumbnailOverState
  extends WsState
{
  public ThumbnailOverState(BWireSheetPane ws)
  {
    super(ws);
  }

  //
  // Events
  //

  @Override
  public void keyPressed(BKeyEvent event)
  {
    if (!event.isControlDown()) return;
    switch (event.getKeyCode())
    {
      case 38:   // up arrow: zoom in
        ws.commands.zoomIn.invoke();
        break;

      case 40:   // down arrow: zoom out
        ws.commands.zoomOut.invoke();
    }
  }

  @Override
  public void mousePressed(BMouseEvent event)
  {
    dragCheckPoint = translateToCanvasPane(event);
  }

  @Override
  public void mouseReleased(BMouseEvent event)
  {
    // Cleared so that a later drag without a fresh press in this state is ignored.
    dragCheckPoint = null;  // reset drag

    Point abs = translateToCanvasPane(event);
    BThumbnail thumb = ws.getThumbnail();

    // adjust to thumbnail coordinates
    double x = abs.x - thumb.getX();
    double y = abs.y - thumb.getY();

    if (thumb.contains(x, y))
      centerViewport((int)x, (int)y);
  }

  @Override
  public void mouseMoved(BMouseEvent event)
  {
    Point abs = translateToCanvasPane(event);
    double mx = abs.x, my = abs.y;

    BThumbnail thumb = ws.getThumbnail();
    if (!thumb.contains(mx-thumb.getX(), my-thumb.getY()))
      transition(new NormalState(ws));
  }

  @Override
  public void mouseDragged(BMouseEvent event)
  {
    Point abs = translateToCanvasPane(event);
    double mx = abs.x, my = abs.y;
    
    if (dragCheckPoint == null) return;
    // A drag starts only after the pointer moves 8 pixels or more on either axis from the press
    // point.
    if (Math.abs(dragCheckPoint.x-mx) < 8 &&
        Math.abs(dragCheckPoint.y-my) < 8) return;
    
    if (event.isControlDown())
      transition(new ThumbnailDragState(ws, dragCheckPoint, mx, my));
    else
      transition(new ViewportDragState(ws, dragCheckPoint, mx, my));
  }

  @Override
  public void mouseWheel(BMouseWheelEvent event)
  {
    if (event.isControlDown())
    {
      // The rotation is negated before the int cast, and the event is consumed so it is not
      // handled further.
      ws.controller.zoom((int)-event.getPreciseWheelRotation());
      event.consume();
      ws.relayout();
    }
  }

  //
  // Util
  //

  private void centerViewport(int xThumb, int yThumb)
  {
    RectGeom orig = ws.getScrollPane().getViewport();

    double ww = orig.width/ws.grid.wixel;   // no-zoom width
    double wh = orig.height/ws.grid.wixel;  // no-zoom height

    // Thumbnail coordinates are treated as wixels. A 400-pixel viewport with wixel 10 is 40 wide,
    // so a click at xThumb 50 gives p 29 and a viewport left edge of 290 pixels.
    double p = xThumb - 1 - ww/2;
    double q = yThumb - 1 - wh/2;

    RectGeom viewport = new RectGeom(p*ws.grid.wixel, q*ws.grid.wixel, orig.width, orig.height);
    ws.getScrollPane().scrollToVisible(viewport);
  }

  //
  // Fields
  //

  private Point dragCheckPoint;  // if we exceed this, begin drag
}
