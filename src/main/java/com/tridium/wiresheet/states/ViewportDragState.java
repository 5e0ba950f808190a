package com.tridium.wiresheet.states;

import com.tridium.ui.theme.Theme;
import com.tridium.wiresheet.BThumbnail;
import com.tridium.wiresheet.BWireSheetPane;
import com.tridium.wiresheet.WsState;

import javax.baja.gx.Point;
import javax.baja.gx.RectGeom;
import javax.baja.ui.event.BMouseEvent;

/**
 * ViewportDragState handles the dragging of the main
 * viewport with the mouse using the thumbnail.
 */
public class ViewportDragState extends WsState
{
  public ViewportDragState(BWireSheetPane ws,
                           Point anchor,
                           double mx, double my)
  {
    super(ws);

    // adjust anchor
    BThumbnail thumb = ws.getThumbnail();
    // The anchor passed in is changed in place so it becomes relative to the thumbnail.
    anchor.translate(-thumb.getX(), -thumb.getY());   // anchor is relative to thumbnail
    this.anchor = anchor;

    // original viewport
    RectGeom rect = ws.getScrollPane().getViewport();
    // The starting viewport corner is recorded in wixels so the drag can be applied as an offset
    // from it.
    pOrig = rect.x/ws.grid.wixel;
    qOrig = rect.y/ws.grid.wixel;

    updateViewport(mx, my);
  }

  //
  // Events
  //

  @Override
  public void mouseReleased(BMouseEvent event)
  {
    transition(new NormalState(ws));
    
    Point abs = translateToCanvasPane(event);
    double mx = abs.x, my = abs.y;
    updateViewport(mx, my);
  }

  @Override
  public void mouseDragged(BMouseEvent event)
  {
    Point abs = translateToCanvasPane(event);
    double mx = abs.x, my = abs.y;
    updateViewport(mx, my);
  }

  //
  // Util
  //

  private void updateViewport(double mx, double my)
  {
    // subtract out scroll bar thickness
    double sb = Theme.scrollBar().getFixedWidth();
    double w = ws.getWidth()-sb, h = ws.getHeight()-sb;

    BThumbnail thumb = ws.getThumbnail();

    // adjust mouse coordinates to viewport
    mx -= thumb.getX();
    my -= thumb.getY();

    // The viewport moves by the mouse movement since the anchor, in thumbnail wixels. For example,
    // anchor 30, pOrig 20, mouse 35 gives p=25.
    double p = mx - (anchor.x-pOrig);
    double q = my - (anchor.y-qOrig);

    // The rectangle is the usable pane size, excluding the scroll bars, placed at the new wixel
    // corner converted to pixels.
    RectGeom viewport = new RectGeom(p*ws.grid.wixel, q*ws.grid.wixel, w, h);
    ws.getScrollPane().scrollToVisible(viewport);
  }

  //
  // Fields
  //

  private Point anchor;   // wixel anchor from top-left corner
  private double pOrig, qOrig;  // original top-left corner viewport wixel.
}
