/*
 * Draws a 64 by 64 swatch that shows a brush over a light and grey checkerboard, which shows
 * through any see-through parts of the brush, and passes every mouse event to a replaceable
 * Controller. doLayout builds the checkerboard image once per size and keeps it until the size
 * changes or stopped disposes it. paint then draws that image, the brush fill and a black border,
 * in that order. The default Controller ignores all events; a subclass overrides its handlers and
 * reaches the widget through the swatch field that setController fills in.
 */
package com.tridium.workbench.colorchooser;

import javax.baja.gx.BBrush;
import javax.baja.gx.BColor;
import javax.baja.gx.BImage;
import javax.baja.gx.Graphics;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BWidget;
import javax.baja.ui.event.BMouseEvent;

public class BBrushSwatch extends BWidget {

    // 
    //  Type
    // 

  //region Type

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBrushSwatch.class);

  //endregion Type

    //
    //  Constructors
    //

  public BBrushSwatch()
  {
    // With BBrush.NULL, paint skips the fill, so only the checkerboard and border appear.
    this(BBrush.NULL);
  }
  
  public BBrushSwatch(BBrush brush)
  {
    setBrush(brush);  
    // computePreferredSize is empty, so this 64 by 64 size is never recomputed.
    setPreferredSize(64,64);
  }

    //
    //  Background Management
    //

  public void stopped() throws Exception
  {
    if (background != null)
    {
      background.dispose();
      // Clearing the field makes the next doLayout build a fresh image.
      background = null;
    }
  }

  /** 
   * Size is fixed.    
   */     
  @Override
  public void computePreferredSize() {}

  public void doLayout(BWidget[] children)
  {
    double w = getWidth();
    double h = getHeight();

    // The cached image is reused unless it is missing or the widget size has changed.
    if (background == null || background.getWidth() != w || background.getHeight() != h) 
    {
      if (background != null) {
        background.dispose();
      }

      background = createBackground(w,h);  
    }
  }

  @Override
  public void paint(Graphics g)
  {
    double w = getWidth();
    double h = getHeight();
  
    // background
    g.drawImage(background, 0, 0);
  
    // paint
    if (!brush.isNull())
    {
      g.setBrush(brush);
      // Using w-1 and h-1 keeps the fill and the border inside the widget's bounds.
      g.fillRect(0,0, w-1,h-1);  
    }
  
    // border
    g.setBrush(BColor.black);
    g.strokeRect(0,0,w-1,h-1);
  }
  
    //
    //  Attributes
    //
  
  public BBrush getBrush() 
  {   
    return brush;  
  }
  
  public void setBrush(BBrush brush) 
  {   
    this.brush = brush;  
  }

    //
    //  Controller
    //

  public Controller getController()
  {
    return controller;  
  }

  public void setController(Controller c)
  {
    controller = c;
    // c must not be null, because its swatch back-reference is written here so its handlers can
    // act on this widget.
    c.swatch = this;
  }
  
  public static class Controller
  {
    public BBrushSwatch swatch;
  
    public void mousePressed(BMouseEvent event) {}
    public void mouseReleased(BMouseEvent event) {}
    public void mouseEntered(BMouseEvent event) {}
    public void mouseExited(BMouseEvent event) {}
    public void mouseMoved(BMouseEvent event) {}
    public void mouseDragged(BMouseEvent event) {}
    public void mousePulsed(BMouseEvent event) {}
  }
  

    //
    //  Function
    //

  public static BImage createBackground(double width, double height)
  {
    BImage background = BImage.make(width, height);
    Graphics g = background.getGraphics();

    g.setBrush(lightColor);
    g.fillRect(0,0, width, height);

    g.setBrush(darkColor);
    for(int j=0; j<height; j+=boxSize)
    {
      // With boxSize 4, row j=0 starts at x=0 and fills x=0, 8, 16 and so on, while row j=4 starts
      // at x=4 and fills x=4, 12 and so on, giving alternating squares.
      int start = (j / boxSize) % 2 == 0 ? 0 : boxSize;
      for(int i=start; i<width; i+=boxSize*2)
      {
        g.fillRect(i,j, boxSize,boxSize);
      }
    }

    return background;
  }
  
    //
    //  Fields
    //

  private static int boxSize = 4;
  private static BColor lightColor = BColor.white;
  private static BColor darkColor = BColor.make(0xcccccc);


  private BBrush brush;
  private BImage background;
  /**
   * A no-op default means mouse events that arrive before setController never reach a null
   * controller.
   */
  private Controller controller  = new Controller();   // this matters for init in mousePressed

    //
    //  BWidget Overrides
    //


  @Override
  public void mousePressed(BMouseEvent event)
  {
    controller.mousePressed(event);
  }

  @Override
  public void mouseReleased(BMouseEvent event)
  {
    controller.mouseReleased(event);
  }

  @Override
  public void mouseEntered(BMouseEvent event)
  {
    controller.mouseEntered(event);
  }


  @Override
  public void mouseExited(BMouseEvent event)
  {
    controller.mouseExited(event);
  }


  @Override
  public void mouseMoved(BMouseEvent event)
  {
    controller.mouseMoved(event);
  }


  @Override
  public void mouseDragged(BMouseEvent event)
  {
    controller.mouseDragged(event);
  }


  @Override
  public void mousePulsed(BMouseEvent event)
  {
    controller.mousePulsed(event);
  }


}
