package com.tridium.wiresheet.states;

import com.tridium.wiresheet.BThumbnail;
import com.tridium.wiresheet.BWireSheetPane;
import com.tridium.wiresheet.BWsCanvas;
import com.tridium.wiresheet.ComponentGlyph;
import com.tridium.wiresheet.Glyph;
import com.tridium.wiresheet.ResizeZone;
import com.tridium.wiresheet.WsController;
import com.tridium.wiresheet.WsState;
import com.tridium.wiresheet.commands.MoveGlyphsCommand;

import javax.baja.gx.Point;
import javax.baja.gx.RectGeom;
import javax.baja.ui.event.BKeyEvent;
import javax.baja.ui.event.BMouseEvent;
import javax.baja.ui.event.BMouseWheelEvent;

/** 
 * NormalState is the default wire sheet canvas
 * state.
 *
 */
public class NormalState
  extends WsState
{
  public NormalState(BWireSheetPane ws)
  {
    super(ws);
    BWsCanvas canvas = ws.getCanvas();
    canvas.setMouseCursor(normalCursor);
    canvas.repaint();
  }

  public NormalState(BWireSheetPane ws, WsController controller)
  {
    super(ws, controller);
    BWsCanvas canvas = ws.getCanvas();
    canvas.setMouseCursor(normalCursor);
    canvas.repaint();
  }

  /**
   * Process key pressed events for arrow moves and
   * scrolling.
   * 
   * If the key press occurs on an arrow key, then all selected
   * components are moved one wixel in the appropriate direction.
   * <p>The control and arrow keys are used to zoom into and out of
   * the graph.
   *
   * @param event The key pressed event.
   */
  public void keyPressed(BKeyEvent event)
  {
    if (event.isControlDown())
    {
      switch(event.getKeyCode())
      {
        // Key codes 37 to 40 are left, up, right, down; with Control, up and down zoom instead of
        // moving.
        case 38: ws.commands.zoomIn.invoke();  break;  // up
        case 40: ws.commands.zoomOut.invoke(); break;  // down
      }
    }
    else
    {
      switch(event.getKeyCode())
      {
        case 37: move(-1,  0);  break;  // left
        case 39: move( 1,  0);  break;  // right
        case 38: move( 0, -1);  break;  // up
        case 40: move( 0,  1);  break;  // down
      }
    }
  }
  
  /**
   * Move the currently selected components by a pDiff and qDiff amount.
   */
  void move(int pDiff, int qDiff)
  {
    ComponentGlyph[] glyphs = selection.getComponentGlyphs();

    // With no component glyphs selected there is nothing to move, so no command is issued.
    if (glyphs == null) return;
    if (glyphs.length <= 0) return;
   
    new MoveGlyphsCommand(ws, glyphs, pDiff, qDiff).invoke();
  }

  /**
   * Translate out of this state into a new state.
   *
   * @param newState New state to transition to.
   */
  public void transition(WsState newState)
  {
    // Clears mouse-over highlight so it does not stay on a glyph after leaving this state.
    setMouseOver(null);
    super.transition(newState);
  }
  

  //
  // Mouse Events
  //

  /**
   * Process mouse wheel event to zoom wire sheet.
   * 
   * @param event Mouse wheel event.
   */
  public void mouseWheel(BMouseWheelEvent event)
  {
    if (event.isControlDown())
    {
      // The wheel rotation is negated and truncated to an int, so fractional rotations under one
      // step give zero.
      ws.controller.zoom((int)-event.getPreciseWheelRotation()); // direction is opposite our standard.
      event.consume();
      ws.relayout();
    }
  }
   
  /**
   * Process mouse pressed events.
   * <p>No command is invoked until a released event
   * is processed.
   *
   * @param evt The mouse pressed event.
   */
  public void mousePressed(BMouseEvent evt)
  {
    double mx = evt.getX();
    double my = evt.getY();
    
    int p = (int)(mx / ws.grid.wixel);   
    int q = (int)(my / ws.grid.wixel);   
    
    // The popup check comes before any drag setup, so a popup press never starts a drag or link.
    if (evt.isPopupTrigger())
    {
      popup(evt, mx, my);
      return;
    }

    // initiate a link or drag if we can 
    if (isButton1(evt))
    {
      // start a link
      if (evt.isShiftDown() && (linkOver != null))
      {
        transition(new LinkState(ws, linkOver, linkOverZone, mx, my));
        return;
      }

      // drag
      dragCheckPoint = new Point(mx, my);
    }
    else
    {
      // A null checkpoint marks a press not from button 1, which mouseDragged then ignores.
      dragCheckPoint = null;
    }

    // remember currently selected pressed glyph
    pressedGlyph = selection.getSelectableGlyphAt(p, q);

    if (isButton1(evt))
    {
      if ((evt.getClickCount() > 1) && (pressedGlyph != null))
      {
        pressedGlyph.doubleClicked(evt);
      }
    }
  }

  /**
   * Process mouse released events.
   *
   * @param evt The mouse released event.
   */
  public void mouseReleased(BMouseEvent evt)
  {
    double mx = evt.getX();
    double my = evt.getY();
    
    int p = (int)(mx / ws.grid.wixel);   
    int q = (int)(my / ws.grid.wixel);   

    if (evt.isPopupTrigger())
    {
      popup(evt, mx, my);
      return;
    }

    Glyph glyph = selection.getSelectableGlyphAt(p, q);
    
    // Selection changes only if release lands on the same glyph as press; elsewhere it clears.
    if ((glyph != null) && (glyph == pressedGlyph))
    {
      if (isMultiple(evt))
      {
        if (glyph.isSelected()) selection.unselect(glyph);
        else selection.select(glyph);
      }
      else
      {
        selection.unselectAll();
        selection.select(glyph);
      }
    }
    else
    {
      selection.unselectAll();
    }
    
    // Reset so the next release cannot match a stale press.
    pressedGlyph = null;
    
    ws.getCanvas().setMouseCursor(normalCursor);
  }

  /**
   * Process mouse moved events.
   *
   * @param evt The mouse moved event.
   */
  public void mouseMoved(BMouseEvent evt)
  {
    checkMouseOver(evt);
  }

  /**
   * Process mouse entered events.
   *
   * @param evt The mouse entered event.
   */
  public void mouseEntered(BMouseEvent evt)
  {
    checkMouseOver(evt);
  }

  /**
   * Process mouse exited events.
   *
   * @param evt The mouse exited event.
   */
  public void mouseExited(BMouseEvent evt)
  {
    checkMouseOver(evt);
  }

  /**
   * Process mouse dragged events.
   *
   * @param evt The mouse dragged event.
   */
  public void mouseDragged(BMouseEvent evt)
  {
    double mx = evt.getX();
    double my = evt.getY();
    
    int p = (int)(mx / ws.grid.wixel);   
    int q = (int)(my / ws.grid.wixel);   
    
    // if this event isn't from mouse button 1, then ignore
    if (dragCheckPoint == null) return;
    
    // if moved less than a certain threshold don't do anything
    if ((Math.abs(dragCheckPoint.x - mx) < 8.0D) &&
        (Math.abs(dragCheckPoint.y - my) < 8.0D)) return;

    // so once threshold exceeded, then we must transition
    // into a new state -> begin resize
    if (resizeZone != null)
    {
      transition(new ResizeState(ws, resizeZone, mx, my));
      return;
    }

    // begin link state
    if (linkOver != null)
    {
      transition(new LinkState(ws, linkOver, linkOverZone, mx, my));
      return;
    }

    // begin move state if we are over a selected glyph
    int dragP = ((int)dragCheckPoint.x / ws.grid.wixel);
    int dragQ = ((int)dragCheckPoint.y / ws.grid.wixel);
    Glyph glyph = selection.getSelectableGlyphAt(dragP, dragQ);

    if (glyph != null)
    {
      // Dragging an unselected glyph replaces the selection with it alone.
      if (!glyph.isSelected())
      {
        selection.unselectAll();
        selection.select(glyph);
      }

      RectGeom bounds = selection.getSelectionPixelBounds();
      if (bounds != null)
      {
        int xCheck = (int)dragCheckPoint.x;
        int yCheck = (int)dragCheckPoint.y;
        transition(new MoveState(ws, bounds, xCheck, yCheck));
      }

      return;
    }
    
    // otherwise rubber band
    transition(new RubberBandState(ws, dragCheckPoint, mx, my));
  }

  /**
   * Return whether shift or control are pressed.
   */
  private boolean isMultiple(BMouseEvent evt)
  {
    return (evt.isShiftDown() || evt.isControlDown());
  }

  /**
   * Return whether the button pressed is button 1
   * (or no button at all).
   */
  private boolean isButton1(BMouseEvent evt)
  {
    int mods = evt.getModifiers();
    
    // Masks 0x10, 0x08 and 0x04 are buttons 1, 2 and 3; no button set also counts as button 1.
    boolean b1 = ((mods & 0x10) != 0);
    boolean b2 = ((mods & 0x08) != 0);
    boolean b3 = ((mods & 0x04) != 0);
                   
    return (b1 || (!b1 && !b2 && !b3));
  }

  /**
   * Show the drop down menu to the user.
   */
  private void popup(BMouseEvent evt, double mx, double my)
  {
    int p = (int)(mx / ws.grid.wixel);   
    int q = (int)(my / ws.grid.wixel);   
    
    Glyph glyph = selection.getSelectableGlyphAt(p, q);
    
    if (glyph != null)
    {
      if (!glyph.isSelected()) 
      {
        // Right-clicking an unselected glyph replaces the selection unless shift or control is
        // held.
        if (!isMultiple(evt)) selection.unselectAll();
        selection.select(glyph);
      }
      
      glyph.popup(mx, my);
    }
    else
    {
      controller.doBackgroundPopup(mx, my);
    }
  }
  
  private void checkMouseOver(BMouseEvent evt)
  {
    double mx = evt.getX();
    double my = evt.getY();
    
    // before we do anything, if this mouse over happened to be
    // over the thumbnail and it's enabled, allow it to go
    // through to the thumbnail
    BThumbnail thumb = ws.getThumbnail();
    Point abs = translateToCanvasPane(evt);
    
    // When the thumbnail is shown and the mouse is over it, control passes to the thumbnail state
    // and no hover checks run.
    if (ws.commands.showThumbnail.isSelected() && thumb.contains(abs.x - thumb.getX(), abs.y - thumb.getY()))
    {
      transition(new ThumbnailOverState(ws));
      return;
    }

    // translate the focus point in terms of wixels and then 
    // translate that into our model coordinates
    int p = (int)(mx / ws.grid.wixel);   
    int q = (int)(my / ws.grid.wixel);   

    // check for resize zone under mouse
    setResizeZone(selection.getResizeAt(mx, my));

    // mouse over, then check for link zone under mouse
    setMouseOver(ws.getCanvas().getRootGlyph().descendentAt(p, q));
    checkLinkOver(mouseOverGlyph, p, q);
  }

  /**
   * Set the current resize mouse action area.
   */
  private void setResizeZone(ResizeZone z)
  {
    if (z != resizeZone)
    {
      resizeZone = z;
    
      // The cursor changes only when the zone changes, so repeated moves within one zone do not
      // reset it.
      if (z == null) ws.getCanvas().setMouseCursor(normalCursor);
      else           ws.getCanvas().setMouseCursor(z.mouseCursor);
    }
  }

  /**
   * Set the current mouse over glyph.
   */
  private void setMouseOver(Glyph glyph)
  {
    if (glyph != mouseOverGlyph)
    {
      // Status text is cleared each time the hovered glyph changes.
      ws.getShell().showStatus(null);

      if (mouseOverGlyph != null)
      {
        mouseOverGlyph.setMouseOver(false);
      }

      if (glyph != null)
      {
        glyph.setMouseOver(true);
      }
      
      mouseOverGlyph = glyph;
    }
  }
   
  /**
   * Check link over.
   */
  private void checkLinkOver(Glyph glyph, int p, int q)
  {
    int zone = 0;

    if (glyph != null)
    {
      // Hot spot tests use coordinates relative to the glyph; zone 0 means none, 1 source, 2
      // target.
      zone = glyph.getLinkHotSpot(p - glyph.absP(), q - glyph.absQ());
     
      // if we didn't hit a hot spot, than we don't have a link over glyph 
      // (even though we hit a real glyph)
      if (zone == 0) glyph = null;
    }

    boolean found = (glyph == linkOver);
    
    if (!found)
    {
      // The old link-over glyph is cleared before the new one is set, so at most one is
      // highlighted.
      if (linkOver != null) linkOver.setLinkOver(0);
      
      this.linkOver     = glyph;
      this.linkOverZone = zone;
      
      if (glyph != null) glyph.setLinkOver(zone);

      BWsCanvas canvas = ws.getCanvas();
      switch (zone)
      {
        case 0: canvas.setMouseCursor(normalCursor);     break;
        case 1: canvas.setMouseCursor(linkSourceCursor); break;
        case 2: canvas.setMouseCursor(linkTargetCursor); break;
      }
    }
  }
   
  /**
   * Check relate over.
   */
  private void checkRelateOver(Glyph glyph, int p, int q)
  {
    int zone = 0;

    if (glyph != null)
    {
      zone = glyph.getRelateHotSpot(p - glyph.absP(), q - glyph.absQ());

      // if we didn't hit a hot spot, than we don't have a relate over glyph
      // (even though we hit a real glyph)
      if (zone == 0) glyph = null;
    }

    // This shares the linkOver fields with checkLinkOver, so relate and link hover replace each
    // other.
    boolean found = (glyph == linkOver);
    
    if (!found)
    {
      if (linkOver != null) linkOver.setLinkOver(0);
      
      this.linkOver     = glyph;
      this.linkOverZone = zone;
      
      if (glyph != null) glyph.setLinkOver(zone);

      BWsCanvas canvas = ws.getCanvas();
      switch (zone)
      {
        case 0: canvas.setMouseCursor(normalCursor);     break;
        case 1: canvas.setMouseCursor(linkSourceCursor); break;
        case 2: canvas.setMouseCursor(linkTargetCursor); break;
      }
    }
  }
  
  
  //
  // Attributes
  //
  
  private int cursorType = -1;
  private Point dragCheckPoint = null;
  private Glyph pressedGlyph;
  private Glyph mouseOverGlyph;
  private ResizeZone resizeZone;
  private Glyph linkOver;
  private int linkOverZone;
}
