package com.tridium.platDataRecovery.ui;

import javax.baja.data.BIDataValue;
import javax.baja.gx.BBrush;
import javax.baja.gx.BColor;
import javax.baja.gx.BFont;
import javax.baja.gx.Graphics;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BFacets;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Topic;
import javax.baja.sys.Type;
import javax.baja.ui.BWidget;
import javax.baja.ui.event.BWidgetEvent;
import javax.baja.units.BUnit;

/**
 * Shows the device storage in use.
 *
 */
public class BDataRecoveryStorageBar
  extends BWidget
{
  /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

////////////////////////////////////////////////////////////////
// Property "storageSize"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the <code>storageSize</code> property.
   * @see #getStorageSize
   * @see #setStorageSize
   */
  public static final Property storageSize = newProperty(0, 1024, BFacets.make(new String[]{"units"}, new BIDataValue[]{BUnit.getUnit("byte")}));

  
  /**
   * Get the value of the <code>storageSize</code> property.
   * @see #storageSize
   */
  public double getStorageSize() { return getDouble(storageSize); }
  
  /**
   * Set the value of the <code>storageSize</code> property.
   * @see #storageSize
   */
  public void setStorageSize(double v) { setDouble(storageSize, v, null); }
  
////////////////////////////////////////////////////////////////
// Property "textFont"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the <code>textFont</code> property.
   * @see #getTextFont
   * @see #setTextFont
   */
  public static final Property textFont = newProperty(0, BFont.NULL, null);
  
  /**
   * Get the value of the <code>textFont</code> property.
   * @see #textFont
   */
  public BFont getTextFont() { return (BFont)get(textFont); }
  
  /**
   * Set the value of the <code>textFont</code> property.
   * @see #textFont
   */
  public void setTextFont(BFont v) { set(textFont, v, null); }
  
////////////////////////////////////////////////////////////////
// Property "usedBarBrush"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the <code>usedBarBrush</code> property.
   * @see #getUsedBarBrush
   * @see #setUsedBarBrush
   */
  public static final Property usedBarBrush = newProperty(0, BColor.cadetBlue.toBrush(), null);
  
  /**
   * Get the value of the <code>usedBarBrush</code> property.
   * @see #usedBarBrush
   */
  public BBrush getUsedBarBrush() { return (BBrush)get(usedBarBrush); }
  
  /**
   * Set the value of the <code>usedBarBrush</code> property.
   * @see #usedBarBrush
   */
  public void setUsedBarBrush(BBrush v) { set(usedBarBrush, v, null); }
  
////////////////////////////////////////////////////////////////
// Property "overheadBarBrush"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the <code>overheadBarBrush</code> property.
   * @see #getOverheadBarBrush
   * @see #setOverheadBarBrush
   */
  public static final Property overheadBarBrush = newProperty(0, BColor.gray.toBrush(), null);
  
  /**
   * Get the value of the <code>overheadBarBrush</code> property.
   * @see #overheadBarBrush
   */
  public BBrush getOverheadBarBrush() { return (BBrush)get(overheadBarBrush); }
  
  /**
   * Set the value of the <code>overheadBarBrush</code> property.
   * @see #overheadBarBrush
   */
  public void setOverheadBarBrush(BBrush v) { set(overheadBarBrush, v, null); }
  
////////////////////////////////////////////////////////////////
// Property "freeBarBrush"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the <code>freeBarBrush</code> property.
   * @see #getFreeBarBrush
   * @see #setFreeBarBrush
   */
  public static final Property freeBarBrush = newProperty(0, BColor.white.toBrush(), null);
  
  /**
   * Get the value of the <code>freeBarBrush</code> property.
   * @see #freeBarBrush
   */
  public BBrush getFreeBarBrush() { return (BBrush)get(freeBarBrush); }
  
  /**
   * Set the value of the <code>freeBarBrush</code> property.
   * @see #freeBarBrush
   */
  public void setFreeBarBrush(BBrush v) { set(freeBarBrush, v, null); }
  
////////////////////////////////////////////////////////////////
// Property "flushing"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the <code>flushing</code> property.
   * @see #getFlushing
   * @see #setFlushing
   */
  public static final Property flushing = newProperty(0, BBoolean.FALSE, null);
  
  /**
   * Get the value of the <code>flushing</code> property.
   * @see #flushing
   */
  public boolean getFlushing() { return getBoolean(flushing); }
  
  /**
   * Set the value of the <code>flushing</code> property.
   * @see #flushing
   */
  public void setFlushing(boolean v) { setBoolean(flushing, v, null); }
  
////////////////////////////////////////////////////////////////
// Topic "valueChanged"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the <code>valueChanged</code> topic.
   * @see #fireValueChanged
   */
  public static final Topic valueChanged = newTopic(0, null);
  
  /**
   * Fire an event for the <code>valueChanged</code> topic.
   * @see #valueChanged
   */
  public void fireValueChanged(BWidgetEvent event) { fire(valueChanged, event, null); }
  
////////////////////////////////////////////////////////////////
// Class
////////////////////////////////////////////////////////////////
  
  /**
   * Get the <code>Type</code> instance for this class.
   */
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDataRecoveryStorageBar.class);
  
/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/  
  /**
   * Default constructor.
   */
   public BDataRecoveryStorageBar()
  {
    
  }
  
  /**
   * Constructor.
   * 
   * @param max the storage size
   */
   public BDataRecoveryStorageBar(int max)
  {
    // The size is stored in the storageSize property, whose units facet is bytes. The default
    // constructor leaves it at 1024.
    this();
    setStorageSize(max);
  }
  
  public void computePreferredSize()
  {
    setPreferredSize(375, 30);
  }

  /**
   * Each call while flushing moves the stripes right by 4 pixels, and the offset wraps at 16, the
   * stripe period of boxWidth plus spaceSize, so the pattern repeats with no visible jump.
   */
  public void animate()
  {
    if (getFlushing())
    {
      inOff += 4;
      if (inOff >= 16)
      {
        inOff = 0;
      }
      repaint();
    }
  }
  
  /**
   * Paint the storage bar.
   */
  public void paint(Graphics g)
  {
    double w = getWidth();
    double h = getHeight();
    BBrush usedBrush = getUsedBarBrush();
    BBrush freeBrush = getFreeBarBrush();
    BBrush overheadBrush = getOverheadBarBrush();
    
    
    // While flushing, the used, overhead and free values are not drawn at all. The whole bar
    // becomes the overhead colour with moving used-colour stripes.
    if (getFlushing())
    {
      //Overhead color as background while flushing
      g.setBrush(overheadBrush);
      g.fillRect(0.0, 0.0, w, h);
      
      //Animate with diagonaled stripes drawing out of the rect
      g.setBrush(usedBrush);
      int boxWidth = 8;
      int spaceSize = 8;
      int sep = boxWidth + spaceSize;
      
      int off = -(int)(h + sep);
      // The loop starts one bar height plus one stripe period to the left, so stripes slanting in
      // from beyond the left edge still cover the bar's lower left corner.
      for (int i = off; i < w; i += sep)
      {
        // Each of the nine lines runs from the bottom at x to the top at x + h, a 45 degree slant.
        // Drawing offsets 0 through 8 makes a band about 9 pixels wide inside each 16 pixel
        // period.
        g.strokeLine(i+inOff, h+0, h + i+inOff, 0);
        g.strokeLine(i+inOff+1, h+0, h + i+inOff+1, 0);
        g.strokeLine(i+inOff+2, h+0, h + i+inOff+2, 0);
        g.strokeLine(i+inOff+3, h+0, h + i+inOff+3, 0);
        g.strokeLine(i+inOff+4, h+0, h + i+inOff+4, 0);
        g.strokeLine(i+inOff+5, h+0, h + i+inOff+5, 0);
        g.strokeLine(i+inOff+6, h+0, h + i+inOff+6, 0);
        g.strokeLine(i+inOff+7, h+0, h + i+inOff+7, 0);
        g.strokeLine(i+inOff+8, h+0, h + i+inOff+8, 0);
      }
      
      g.setBrush(BColor.black);
      g.strokeRect(0, 0, w-1, h-1);
      
    }
    else
    {
      //Free space as background, then used and overhead segments
      g.setBrush(freeBrush);
      g.fillRect(0.0, 0.0, w, h);
      // Widths come from fractions of storageSize. With storageSize 1000, used 250 and overhead
      // 100 on a 400 pixel bar, used spans 100 pixels and overhead starts at pixel 100 and spans
      // 40.
      int usedWidth = (int)(getPercentUsed() * w);
      int overHeadWidth = (int)(getPercentOverhead() * w);
      
      g.setBrush(usedBrush);
      g.fillRect(0.0, 0.0, usedWidth, h);
      
      g.setBrush(overheadBrush);
      g.fillRect(usedWidth, 0.0, overHeadWidth, h);

      g.setBrush(BColor.black);
      g.strokeRect(0, 0, w-1, h-1);
      // Dividers mark the end of the used segment and the end of the overhead segment, and
      // everything to the right shows the free background.
      g.strokeLine(usedWidth, 0, usedWidth, h);
      g.strokeLine(usedWidth+overHeadWidth, 0, usedWidth+overHeadWidth, h);
    }
  }
  
  public int getFreeValue()
  {
    return (int)freeValue;
  }

  public int getUsedValue()
  {
    return (int)usedValue;
  }

  public int getOverheadValue()
  {
    return (int)overheadValue;
  }

  /**
   * Values are clamped to 0 through storageSize so the percentages stay within 0 to 1 and the
   * drawn segments stay inside the bar. The value is held as a double but clamped and read back as
   * an int.
   */
  public void setUsedValue(int v)
  {
    synchronized(valuesMonitor)
    {
      // The clamp, the change event and the repaint run under valuesMonitor, so concurrent setters
      // each apply a single update at a time.
      if (v < 0)
      {
        v = 0;
      }
      else if (v > getStorageSize())
      {
        v = (int)getStorageSize();
      }
      usedValue = v;
      fireValueChanged(null);
      repaint();
    }
  }
  
  public void setFreeValue(int v)
  {
    synchronized(valuesMonitor)
    {
      if (v < 0)
      {
        v = 0;
      }
      else if (v > getStorageSize())
      {
        v = (int)getStorageSize();
      }
      freeValue = v;
      fireValueChanged(null);
      repaint();
    }
  }
  
  public void setOverheadValue(int v)
  {
    synchronized(valuesMonitor)
    {
      if (v < 0)
      {
        v = 0;
      }
      else if (v > getStorageSize())
      {
        v = (int)getStorageSize();
      }
      overheadValue = v;
      fireValueChanged(null);
      repaint();
    }
  }

  /**
   * Each percentage divides by storageSize, so a storageSize of zero gives an infinite or NaN
   * result instead of throwing.
   */
  public double getPercentFree()
  {
    return freeValue/getStorageSize();
  }
  
  public double getPercentUsed()
  {
    return usedValue/getStorageSize();
  }
  
  public double getPercentOverhead()
  {
    return overheadValue/getStorageSize();
  }
  
  /**
   * Free space is not included, so the full fraction is overhead plus used over the storage size.
   */
  public double getPercentFull()
  {
    return (overheadValue + usedValue)/getStorageSize();
  }
  
  private final Object valuesMonitor = new Object();
  private double usedValue = 0D;
  private double freeValue = 0D;
  private double overheadValue = 0D;
  /**
   * The current stripe shift in pixels, always 0, 4, 8 or 12.
   */
  private int inOff = 0;
}
