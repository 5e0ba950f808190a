package com.tridium.wiresheet.states;

import com.tridium.wiresheet.BWireSheetPane;
import com.tridium.wiresheet.BWsCanvas;
import com.tridium.wiresheet.BWsOptions;
import com.tridium.wiresheet.WsState;
import com.tridium.wiresheet.commands.MoveGlyphsCommand;

import javax.baja.gx.BColor;
import javax.baja.gx.Graphics;
import javax.baja.gx.Point;
import javax.baja.gx.RectGeom;
import javax.baja.ui.event.BMouseEvent;

/** 
 * MoveState is the state that the WsController is in
 * while a move glyphs is taking place.
 *
 */
public class MoveState
  extends WsState
{
  public MoveState(BWireSheetPane ws, RectGeom bounds, double mx, double my)
  {
    super(ws);

    this.x      = bounds.x;
    this.y      = bounds.y;
    this.w      = bounds.width;
    this.h      = bounds.height;
    // Offset of the press point from the outline origin, kept so the outline follows the mouse
    // without jumping.
    this.xo     = mx - bounds.x;
    this.yo     = my - bounds.y;
    this.original = new Point(x, y);
    BWsCanvas canvas = ws.getCanvas();
    canvas.setMouseCursor(moveCursor);
    canvas.repaint();
  }

  /**
   * Process mouse release event.
   * 
   * Release translates to the end of the move operation.
   *
   * @param evt The released mouse event.
   */
  public void mouseReleased(BMouseEvent evt)
  {
    // The state switches first; x and y below are still this object's fields, so the final move is
    // unaffected.
    transition(new NormalState(ws));

    double mx = evt.getX();
    double my = evt.getY();
    
    computeMovePt(mx, my);

    // Pixel delta converted to whole wixels; the snapping in computeMovePt keeps the division
    // exact on the grid.
    int pDiff = (int)((x - original.x) / ws.grid.wixel);
    int qDiff = (int)((y - original.y) / ws.grid.wixel);

    new MoveGlyphsCommand(ws, selection.getComponentGlyphs(), pDiff, qDiff).invoke();
  }

  /**
   * Process the mouse dragged event while moving.
   * 
   * New position is based on dragged point.
   *
   * @param evt The dragged mouse event.
   */
  public void mouseDragged(BMouseEvent evt)
  {
    double ox = x;
    double oy = y;
    double ow = w;
    double oh = h;
    
    double mx = evt.getX();
    double my = evt.getY();
    
    computeMovePt(mx, my);
    
    // Repaint the union of the old and new outline, widened by one pixel each side for the stroke.
    double dx = Math.min(x, ox);
    double dy = Math.min(y, oy);
    double dw = (Math.max(x + w, ox + ow) - dx);
    double dh = (Math.max(y + h, oy + oh) - dy);

    // pass the just affected bounds to the repaint method
    ws.getCanvas().repaint(dx - 1, dy - 1, dw + 2, dh + 2);
  }

  /**
   * Process the mouse pulsed event while moving.
   * 
   * @param event The pulsed mouse event.
   */
  public void mousePulsed(BMouseEvent event)
  {
    if (pulseViewport(event))
    {
      // A pulse that scrolled the viewport is handled as a drag so the outline follows the view.
      mouseDragged(event);
    }
  }
  
  /**
   * Compute the move drag point based on the mouse point.
   * 
   * The new move point is snapped to the grid and kept
   * inside the max canvas area.
   *
   * @param mx Horizontal position.
   * @param my Vertical position.
   */
  private void computeMovePt(double mx, double my)
  {
    // get potential new point x, y out
    this.x = mx - xo;
    this.y = my - yo;

    // based on where the mouse is now, snap to grid 
    x = snapToGrid(x);
    y = snapToGrid(y);

    // make sure we don't push glyphs out of the max canvas area
    double wMax = BWsOptions.make().getMaxWidth()  * ws.grid.wixel;
    double hMax = BWsOptions.make().getMaxHeight() * ws.grid.wixel;

    // Clamped to the max canvas first and then to zero, so zero wins when the outline is larger
    // than the max area.
    if ((x + w) > wMax) this.x = wMax - w;
    if ((y + h) > hMax) this.y = hMax - h;
    if (x < 0.0D) x = 0.0D;
    if (y < 0.0D) y = 0.0D;
  }

  /**
   * Paint the move outline.
   */
  public void paintFx(Graphics g)
  {
    g.setBrush(BColor.black);
    g.strokeRect(x, y, w, h);
  }

  /** Origin position. */
  private double x;
  private double y;

  /** Width and height of move outline. */
  private double w;
  private double h;

  /** 
   * The mouse offset from the outline origin at the start of the move.
   * 
   * xo and yo are used to calculate the move x, y and
   * potential new canvas x, y.
   */
  private double xo;
  private double yo;
  
  /** Original x, y position. */
  private Point original;
}
