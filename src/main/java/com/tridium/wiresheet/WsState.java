package com.tridium.wiresheet;

import javax.baja.gx.Graphics;
import javax.baja.gx.Point;
import javax.baja.gx.RectGeom;
import javax.baja.ui.event.BKeyEvent;
import javax.baja.ui.event.BMouseEvent;
import javax.baja.ui.event.BMouseWheelEvent;

/**
 * WsState is one mode of the wire sheet's mouse handling: the
 * WsController hands every canvas event to its current state, and a
 * state moves the controller on by transition().
 */
public abstract class WsState
  implements WsConst
{
  protected WsState(BWireSheetPane ws)
  {
    this(ws, ws.controller);
  }

  /**
   * Used while the controller is being built, before ws.controller is set.
   */
  protected WsState(BWireSheetPane ws, WsController controller)
  {
    this.ws = ws;
    this.controller = controller;
    this.selection = ws.selection;
  }

////////////////////////////////////////////////////////////////
// Transitions
////////////////////////////////////////////////////////////////

  /**
   * Make newState the controller's current state.
   */
  public void transition(WsState newState)
  {
    controller.setState(newState);
  }

////////////////////////////////////////////////////////////////
// Events
////////////////////////////////////////////////////////////////

  public void mousePressed(BMouseEvent event) {}
  public void mouseReleased(BMouseEvent event) {}
  public void mouseEntered(BMouseEvent event) {}
  public void mouseExited(BMouseEvent event) {}
  public void mouseMoved(BMouseEvent event) {}
  public void mouseDragged(BMouseEvent event) {}
  public void mousePulsed(BMouseEvent event) {}
  public void mouseWheel(BMouseWheelEvent event) {}

  public void keyPressed(BKeyEvent event) {}
  public void keyReleased(BKeyEvent event) {}
  public void keyTyped(BKeyEvent event) {}

  /**
   * Paint what the state shows over the glyphs (outlines, bands).
   */
  public void paintFx(Graphics g) {}

////////////////////////////////////////////////////////////////
// Utils
////////////////////////////////////////////////////////////////

  /**
   * Translate a canvas event point into the coordinates of the
   * canvas pane's viewport (canvas point less the scroll positions).
   */
  public Point translateToCanvasPane(BMouseEvent event)
  {
    RectGeom viewport = ws.getScrollPane().getViewport();
    return new Point(event.getX() - viewport.x, event.getY() - viewport.y);
  }

  /**
   * While dragging past the edge of the viewport, scroll it one
   * wixel toward the mouse.  Return true if the viewport moved.
   */
  protected boolean pulseViewport(BMouseEvent event)
  {
    RectGeom v = ws.getScrollPane().getViewport();
    double dx = 0, dy = 0;
    if (event.getX() < v.x) dx = -ws.grid.wixel;
    else if (event.getX() > v.x + v.width) dx = ws.grid.wixel;
    if (event.getY() < v.y) dy = -ws.grid.wixel;
    else if (event.getY() > v.y + v.height) dy = ws.grid.wixel;
    if (dx == 0 && dy == 0) return false;

    double x = Math.max(0, v.x + dx), y = Math.max(0, v.y + dy);
    if (x == v.x && y == v.y) return false;
    ws.getScrollPane().getHscrollBar().setPosition(x);
    ws.getScrollPane().getVscrollBar().setPosition(y);
    ws.getScrollPane().relayout();
    return true;
  }

  /**
   * Round a pixel coordinate to the nearest wixel line.
   */
  protected double snapToGrid(double v)
  {
    int wixel = ws.grid.wixel;
    return Math.round(v / wixel) * (double)wixel;
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  public final BWireSheetPane ws;
  public final WsController controller;
  public final WsSelection selection;
}
