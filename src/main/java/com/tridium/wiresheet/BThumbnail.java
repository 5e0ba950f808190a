/*
 * Draws a miniature of the parent wire sheet's grid, one pixel per grid cell, with the current
 * viewport shaded, and passes input on it to the sheet's controller. repaintBuffer renders into an
 * offscreen image that paint only copies, so the picture changes only when repaintBuffer runs,
 * postLoad being one caller. Mouse events are shifted out of thumbnail coordinates before
 * forwarding, while key events pass through unchanged. All of it relies on the parent being a
 * BWireSheetPane.
 */
package com.tridium.wiresheet;

import com.tridium.ui.theme.Theme;
import com.tridium.ui.theme.WiresheetTheme;

import javax.baja.gx.BColor;
import javax.baja.gx.BImage;
import javax.baja.gx.Graphics;
import javax.baja.gx.RectGeom;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BWidget;
import javax.baja.ui.event.BFocusEvent;
import javax.baja.ui.event.BKeyEvent;
import javax.baja.ui.event.BMouseEvent;
import javax.baja.ui.event.BMouseWheelEvent;

/**
 * Thumbnail widget.
 *
 */
public class BThumbnail 
  extends BWidget 
  implements WsConst
{ 

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  /** Returns {@code TYPE}. */
  public Type getType() { return TYPE; }

  /** Instance of {@code com.tridium.wiresheet.BThumbnail}. */
  public static final Type TYPE = Sys.loadType(BThumbnail.class);
/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
  
  void postLoad()
  {
    repaintBuffer();
  }

  /**
   * Rebuild the buffered image of the grid and the current viewport.
   */
  public synchronized void repaintBuffer()
  {
    WixelGrid grid = getWireSheet().grid;
    WiresheetTheme theme = Theme.wiresheet();
    if (buffer != null) buffer.dispose();
    // The image is two pixels larger than the grid in each direction, leaving room for a one-pixel
    // outline; the previous image is disposed first.
    buffer = BImage.make(getWireSheet().grid.getWixelWidth()+2, getWireSheet().grid.getWixelHeight()+2);

    Graphics g = buffer.getGraphics();
    g.setBrush(theme.thumbnail().getBackground(this));
    g.fillRect(1, 1, getWireSheet().grid.getWixelWidth(), getWireSheet().grid.getWixelHeight());

    RectGeom rect = getWireSheet().getScrollPane().getViewport(); 
    // The viewport is converted to grid cells by integer division, so partial cells are dropped:
    // with a wixel of 10, an x of 255 becomes cell 25 and a width of 99 becomes 9.
    int vp = ((int)rect.x)/getWireSheet().grid.wixel;
    int vq = ((int)rect.y)/getWireSheet().grid.wixel;
    int vw = ((int)rect.width)/getWireSheet().grid.wixel;
    int vh = ((int)rect.height)/getWireSheet().grid.wixel;
    g.setBrush(theme.thumbnail().getForeground(this));
    g.fillRect(1+vp, 1+vq, vw, vh);

    for (int p=0; p<getWireSheet().grid.getWixelWidth(); ++p)
    {
      for (int q=0; q<getWireSheet().grid.getWixelHeight(); ++q)
      {
        int type = grid.get(p, q);
        // Zero cells keep the background or viewport shade; 11 paints black and any other value
        // paints gray.
        if (type == 0) continue;
        BColor c = null;
        if (type == 11) c = BColor.black;
        else if (type == 12) c = BColor.gray;
        else c = BColor.gray;
        if (c != null)
        {
          g.setBrush(c);
          g.fillRect(p+1, q+1, 1, 1);
        }
      }
    }
    g.setBrush(theme.thumbnail().getOutline(this));
    // The outline runs through the one-pixel margin left by the +1 offsets above.
    g.strokeRect(0, 0, getWireSheet().grid.getWixelWidth()+1, getWireSheet().grid.getWixelHeight()+1);
    
    g.dispose();
  }

  public void computePreferredSize() 
  { 
    // The preferred size matches the buffer size, so the whole image fits, outline included.
    setPreferredSize(getWireSheet().grid.getWixelWidth()+2, getWireSheet().grid.getWixelHeight()+2); 
  }

  public void doLayout(BWidget[] kids) {}

  public void paint(Graphics g)
  {
    if (buffer != null) g.drawImage(buffer, 0.0, 0.0);
  }
  
  public String getStyleSelector()
  {
    return "wire-sheet thumbnail";
  }

  public boolean isFocusTraversable() { return true; }

  public void focusGained(BFocusEvent event) {}
  
  public void focusLost(BFocusEvent event) {}

  public final void keyPressed(BKeyEvent event) 
  { 
    // Key events reach the controller unchanged, so the sheet's keyboard handling keeps working
    // while the thumbnail has focus.
    getWireSheet().controller.keyPressed(event);
  }
  
  public final void keyReleased(BKeyEvent event) 
  { 
    getWireSheet().controller.keyReleased(event); 
  }
  
  public final void keyTyped(BKeyEvent event) 
  { 
    getWireSheet().controller.keyTyped(event); 
  }
  
  private BMouseEvent translateMouseEvent(BMouseEvent event)
  {
    // The position is offset by the thumbnail's own position in its parent and by both scroll bar
    // positions. A press at (10,5) on a thumbnail at (300,20), with scroll positions 100 and 0,
    // reaches the controller at (410,25).
    return new BMouseEvent(event.getId(), event.getWidget(), event.getModifiers(), event.getX() + getX() + getWireSheet().getScrollPane().getHscrollBar().getPosition(), event.getY() + getY() + getWireSheet().getScrollPane().getVscrollBar().getPosition(), event.getClickCount(), event.isPopupTrigger());
  }
  
  private BMouseWheelEvent translateMouseEvent(BMouseWheelEvent event)
  {
    return new BMouseWheelEvent(event.getId(), event.getWidget(), event.getModifiers(), event.getX() + getX() + getWireSheet().getScrollPane().getHscrollBar().getPosition(), event.getY() + getY() + getWireSheet().getScrollPane().getVscrollBar().getPosition(), event.getClickCount(), event.isPopupTrigger(), event.getWheelRotation());
  }
  
  public final void mousePressed(BMouseEvent event) 
  { 
    // Taking focus on press lets the key events that follow arrive here to be forwarded.
    requestFocus(); 
    getWireSheet().controller.mousePressed(translateMouseEvent(event)); 
  }
  
  public final void mouseReleased(BMouseEvent event) 
  { 
    getWireSheet().controller.mouseReleased(translateMouseEvent(event)); 
  }
  
  public final void mouseEntered(BMouseEvent event) 
  { 
    getWireSheet().controller.mouseEntered(translateMouseEvent(event)); 
  }
  
  public final void mouseExited(BMouseEvent event) 
  { 
    getWireSheet().controller.mouseExited(translateMouseEvent(event)); 
  }
  
  public final void mouseMoved(BMouseEvent event) 
  { 
    getWireSheet().controller.mouseMoved(translateMouseEvent(event)); 
  }
  
  public final void mouseDragged(BMouseEvent event) 
  { 
    getWireSheet().controller.mouseDragged(translateMouseEvent(event)); 
  }
  
  public final void mousePulsed(BMouseEvent event) 
  { 
    getWireSheet().controller.mousePulsed(translateMouseEvent(event)); 
  }
  
  public final void mouseWheel(BMouseWheelEvent event)
  { 
    getWireSheet().controller.mouseWheel(translateMouseEvent(event)); 
  }
  
  private BWireSheetPane getWireSheet()
  {
    // Throws ClassCastException if the parent is not a BWireSheetPane.
    return (BWireSheetPane)getParent();
  }
  
  private BImage buffer;
}
