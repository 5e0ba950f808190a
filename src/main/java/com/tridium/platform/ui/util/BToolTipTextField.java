/*
 * Gives a text field a hover tooltip drawn in a separate AWT window. On hover it shows the toolTip
 * property if that is not blank. Otherwise it shows the field's own text, but only when that text
 * is wider in pixels than the space inside the field's insets. All instances share one static
 * tooltip window and font, so only one tooltip can be shown at a time. Leaving the field hides it.
 * Opening a tooltip sets the window's text and size first, then keeps the window on the screen it
 * opened on.
 */
package com.tridium.platform.ui.util;

import com.tridium.ui.theme.Theme;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.Window;

import javax.baja.gx.BInsets;
import javax.baja.gx.Point;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BTextField;
import javax.baja.ui.event.BMouseEvent;

/**
 * BToolTipTextField is a text field that supports viewing additional information (tooltip)
 */
public class BToolTipTextField extends BTextField 
{
  /*-
  class BToolTipTextField 
  {
    properties
    {
      toolTip:Str = ""
    }
  }
  +-*/
  /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

////////////////////////////////////////////////////////////////
// Property "toolTip"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code toolTip} property.
   * @see com.tridium.platform.ui.util.BToolTipTextField#getToolTip
   * @see com.tridium.platform.ui.util.BToolTipTextField#setToolTip
   */
  public static final Property toolTip = newProperty(0, "", null);
  
  /**
   * Get the {@code toolTip} property.
   * @see com.tridium.platform.ui.util.BToolTipTextField#toolTip
   */
  public String getToolTip() { return getString(toolTip); }
  
  /**
   * Set the {@code toolTip} property.
   * @see com.tridium.platform.ui.util.BToolTipTextField#toolTip
   */
  public void setToolTip(String v) { setString(toolTip, v, null); }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BToolTipTextField.class);

  /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  public BToolTipTextField()
  {
  }

  public BToolTipTextField(String text)
  {
    super(text);
  }

  public BToolTipTextField(String text, int visibleColumns)
  {
    super(text,visibleColumns);
  }

  public BToolTipTextField(String text, int visibleColumns, boolean editable)
  {
    super(text,visibleColumns,editable);
  }

  public void mouseHover(BMouseEvent event)
  {
    super.mouseHover(event);
    String toDisplay = getToolTip();
    boolean showIt;
    // Without an explicit tooltip, show the text only when it doesn't fit the field
    if (toDisplay.trim().length() == 0)
    {
      toDisplay = getText();
      BInsets insets = this.getInsets();
      double displayableWidth = getWidth() - insets.left() - insets.right();
      // Width is measured with the tooltip's font, not the field's. For example, an inner width of
      // 200 and a text width of 230 shows the tooltip, and a text width of 180 shows none.
      showIt = displayableWidth < getToolTipTextWidth(toDisplay);      
    }
    else
    {
      showIt = true;
    }
    
    if (showIt)
    {
      // Places the tooltip 16 units below the field's top-left corner, converted to screen
      // coordinates for the AWT window.
      Point pt = this.translateToScreen(new Point(0,16));
      openTextFieldToolTip((int)pt.x,(int)pt.y,toDisplay);
    }
  }

  public void mouseExited(BMouseEvent event) 
  {
    super.mouseExited(event);
    closeTextFieldToolTip();
  }

  public static void openTextFieldToolTip(int x, int y, String msg)
  {
    window.setLocation(x,y);
    // setText must run before checkLocation(), because the on-screen check uses the window's new
    // size to decide how far to move it.
    window.setText(msg);
    window.checkLocation();
    window.pack();
    window.setVisible(true);
  }

  public static void closeTextFieldToolTip()
  {
    window.setVisible(false);
  }
  
  public static int getToolTipTextWidth(String msg)
  {
    // Returns the pixel width of the text in the shared tooltip font, the same measure setText
    // uses to size the window.
    return window.getFontMetrics(font).stringWidth(msg);
  }

  public static class TextFieldToolTip extends java.awt.Window 
  {
    private TextFieldToolTip( java.awt.Frame frame ) 
    {
      super( frame );
      setLayout( null );
      foreground = Color.black;
      background = Color.white;
    }
    
    private void setText(String msg)
    {
      text = msg;
      // Sizes the window with 4 pixels of padding on each side and 2 above and below. For a text
      // 100 pixels wide in a font 15 pixels high, the window is 108 by 19. delta is also used as
      // the text baseline in paint().
      FontMetrics fm = window.getFontMetrics(font);
      delta = fm.getHeight();
      int w = fm.stringWidth(text) + 8;
      int h = delta + 4;
      setSize(w, h);
    }
    
    /**
     * Moves the tooltip so that it stays on the screen it was opened on.
     */
    public void checkLocation()
    {
      int x = this.getLocation().x;
      int y = this.getLocation().y;
      int w = this.getSize().width;
      int h = this.getSize().height;
      
      GraphicsEnvironment env = GraphicsEnvironment.getLocalGraphicsEnvironment();
      GraphicsDevice[] devices = env.getScreenDevices();
      Rectangle currentDimensions = null;
      
      // Uses the screen that contains the tooltip's top-left corner. If no screen contains it, the
      // bounds of the last device checked are used. They stay null only when there are no screen
      // devices.
      for (GraphicsDevice device : devices) 
      {
        currentDimensions = device.getDefaultConfiguration().getBounds();
          
        if (currentDimensions.contains(this.getLocation()))
          break;
      }
      
      if(currentDimensions != null)
      {
        // Shifts left by any overflow past the right edge, keeping a 5-pixel margin. On a screen
        // 1920 wide, x 1850 and w 108 give an overflow of 43, so x becomes 1807.
        int x_difference = (this.getLocation().x + w + 5) - (currentDimensions.x + currentDimensions.width);
        if (x_difference > 0)
          x -= x_difference;
        
        int y_difference = (this.getLocation().y + h + 5) - (currentDimensions.y + currentDimensions.height);
        if (y_difference > 0)
        {
          y -= y_difference;
          // Besides the overflow, moves up by two window heights so the tooltip sits above the
          // pointer. For example, y 1060 and h 19 on a screen 1080 high give an overflow of 4, and
          // y becomes 1018.
          y -= (h * 2);
        }
      }
      
      this.setLocation(x, y);
    }
    
    public void paint(Graphics g)   
    {
      int w = getWidth();
      int h = getHeight();
      g.setColor(foreground);
      // Fills the whole window with the foreground colour and then the inner area with the
      // background colour, which leaves a 1-pixel black border around white.
      g.fillRect(0, 0, w, h);
      g.setColor(background);
      g.fillRect(1, 1, w - 2, h - 2);
      g.setColor(foreground);
      g.setFont(font);
      g.drawString(text, 4, delta);
    }    

    private String text;
    private int delta;
    private Color foreground;
    private Color background;
  }// class TextFieldToolTip

////////////////////////////////////////////////////////////////
// Static Attributes
////////////////////////////////////////////////////////////////

  private static TextFieldToolTip window = new TextFieldToolTip( new Frame() );
  /**
   * Built once when the class loads, using a plain style with the name and size of the theme's
   * text editor font; the size is truncated to an int.
   */
  private static Font font = new Font(
    Theme.textEditor().getFont().getName(),
    Font.PLAIN,
    (int)Theme.textEditor().getFont().getSize());
}
