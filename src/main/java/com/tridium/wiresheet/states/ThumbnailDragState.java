package com.tridium.wiresheet.states;

import com.tridium.ui.theme.Theme;
import com.tridium.wiresheet.BThumbnail;
import com.tridium.wiresheet.BWireSheetPane;
import com.tridium.wiresheet.BWsOptions;
import com.tridium.wiresheet.WsState;

import javax.baja.gx.Point;
import javax.baja.ui.event.BMouseEvent;

/**
 * ThumbnailDragState handles the dragging of the thumbnail.
 */
public class ThumbnailDragState extends WsState
{
  public ThumbnailDragState(BWireSheetPane ws,
                            Point anchor,
                            double mx, double my)
  {
    super(ws);

    // adjust anchor
    BThumbnail thumb = ws.getThumbnail();
    // The anchor passed in is changed in place; after this it is relative to the thumbnail, so the
    // grab offset stays fixed while dragging.
    anchor.translate(-thumb.getX(), -thumb.getY());   // anchor is relative to thumbnail
    this.anchor = anchor;

    ws.getScrollPane().setMouseCursor(moveCursor);
    updateOptions(mx, my);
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
    
    updateOptions(mx, my);
    // The thumbnail position is saved only on release; drags just update the options in memory.
    BWsOptions.make().save();
  }

  @Override
  public void mouseDragged(BMouseEvent event)
  {
    Point abs = translateToCanvasPane(event);
    double mx = abs.x, my = abs.y;

    updateOptions(mx, my);
  }

  //
  // Util
  //

  private void updateOptions(double mx, double my)
  {
    // subtract out scroll bar thickness
    double sb = Theme.scrollBar().getFixedWidth();
    // Usable pane size, excluding one scroll bar width on each axis.
    double w = ws.getWidth()-sb, h = ws.getHeight()-sb;
    
    BThumbnail thumb = ws.getThumbnail();
    double tw = thumb.getWidth(), th = thumb.getHeight();

    // adjust mouse coordinates to viewport
    mx -= anchor.x;
    my -= anchor.y;

    // clip stop at left, right, top, bottom
    if (mx > w) mx = w; if (my > h) my = h;
    // The thumbnail origin is clamped to the usable pane area.
    if (mx < 0) mx = 0; if (my < 0) my = 0;

    double x, y;

    // anchor to the left or right edge
    if (mx + tw/2 < w/2) x = mx;
    else                 x = Math.min(-1, -(w-mx-tw));

    // anchor to the top or bottom edge
    if (my + th/2 < h/2) y = my;
    else                 y = Math.min(-1, -(h-my-th));

    BWsOptions.make().setThumbnailX((int)x);
    BWsOptions.make().setThumbnailY((int)y);
    ws.relayout();
  }

  //
  // Fields
  //

  private Point anchor;
}
