package com.tridium.gx.awt.se;

import com.tridium.gx.awt.AwtEnv;

import java.awt.Color;
import java.awt.Paint;
import java.awt.PaintContext;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.ColorModel;
import java.awt.image.Raster;

import javax.baja.gx.BBrush;

import org.apache.batik.ext.awt.LinearGradientPaint;

/**
 * AwtLinearGradient is the Java AWT implementation of linear gradients.
 */
public class AwtLinearGradient implements Paint, PaintContext
{

  /**
   * Constructor.
   */
  public AwtLinearGradient(BBrush.LinearGradient gradient)
  {
    this.gradient = gradient;
    BBrush.Stop[] stops = gradient.getStops();
    this.frac = new float[stops.length];
    this.cols = new Color[stops.length];
    for(int i=0; i<stops.length; ++i)
    {
      // Stop offsets are in percent. For example, 25 becomes 0.25.
      frac[i] = (float)stops[i].getOffset() / 100f;
      cols[i] = AwtEnv.peer(stops[i].getColor());
    }

    // Get the gradient angle in radians
    double deg = gradient.getAngle();
    // Adding 180 degrees and negating gives the direction from the centre to the start point. 0
    // degrees runs left to right (start x 0, y 0.5). 90 degrees runs bottom to top (start y 1).
    double rad = ((deg / 180.0) * Math.PI) + Math.PI;
    rad = 0 - rad;

    // Do midpoint to angle trig
    double ax = Math.cos(rad)*0.5;
    double ay = Math.sin(rad)*0.5;
    x1 = Math.abs(ax);
    y1 = Math.abs(ay);
    // The larger component is scaled to 0.5 so the start point lies on the edge of the unit box,
    // not on a circle. At 45 degrees both components are equal, so the start is the corner (0, 0.5
    // before offset).
    if (x1 > y1)
    {
      y1 = y1*0.5 / x1;
      x1 = 0.5;
    }
    else
    {
      x1 = x1*0.5 / y1;
      y1 = 0.5;
    }
    if (ax < 0) x1 = -x1;
    if (ay < 0) y1 = -y1;
    x1 += 0.5;
    y1 += 0.5;
    // The stop point is the start point mirrored through the centre (0.5, 0.5).
    x2 = 1-x1;
    y2 = 1-y1;
  }

  /**
   * Get the transparency.
   */
  public int getTransparency()
  {
    // BITMASK is reported regardless of any alpha in the stop colours.
    return java.awt.Transparency.BITMASK;
  }

  /**
   * Create the context.
   */
  public PaintContext createContext(ColorModel cm, Rectangle deviceBounds,
                                    Rectangle2D userBounds, AffineTransform xform,
                                    RenderingHints hints)
  {
    // The unit-box points are mapped into userBounds, so the gradient stretches with the filled
    // shape.
    float tempX1 = (float)(userBounds.getX() + userBounds.getWidth()*x1);
    float tempY1 = (float)(userBounds.getY() + userBounds.getHeight()*y1);
    float tempX2 = (float)(userBounds.getX() + userBounds.getWidth()*x2);
    float tempY2 = (float)(userBounds.getY() + userBounds.getHeight()*y2);

    // start and stop points coincide, so no gradient can be drawn;
    // nudge the stop point apart
    if( tempX1 == tempX2 && tempY1 == tempY2)
    {
      // This happens, for example, when userBounds has zero width and height.
      tempY2 += 0.1;
    }

    LinearGradientPaint paint = new LinearGradientPaint(tempX1,tempY1,tempX2,tempY2,frac,cols);
    // A new Batik context is built for each fill. dispose, getColorModel and getRaster all act on
    // the latest one, so createContext must be called first.
    context = paint.createContext(cm,deviceBounds,userBounds,xform,hints);
    return this;
  }

  /**
   * Dispose.
   */
  public void dispose()
  {
    context.dispose();
  }

  /**
   * Get the color model.
   */
  public ColorModel getColorModel()
  {
    return context.getColorModel();
  }

  /**
   * Get the raster.
   */
  public Raster getRaster(int x, int y, int w, int h)
  {
    return context.getRaster(x,y,w,h);
  }

///////////////////////////////////////////////////////////////////////////
// Fields
///////////////////////////////////////////////////////////////////////////


  private BBrush.LinearGradient gradient;   // Baja Linear Gradient used in this class

  private float[] frac;                     // stop offsets as fractions 0..1

  private Color[] cols;                     // Java Array of colours used within gradient

  private double x1, y1, x2, y2;            // start and stop points for gradient

  private PaintContext context;             // context of the Batik gradient paint
}
