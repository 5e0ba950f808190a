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

import org.apache.batik.ext.awt.RadialGradientPaint;

/**
 * AwtRadialGradient is the Java AWT implementation of radial gradients.
 */
public class AwtRadialGradient implements Paint, PaintContext
{

  /**
   * Constructor.
   */
  public AwtRadialGradient(BBrush.RadialGradient gradient)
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
    // Centre and focal point are percentages of the bounds. Radius is a percentage of the larger
    // side.
    cx = gradient.getCenter().x / 100.0;
    cy = gradient.getCenter().y / 100.0;
    radius = gradient.getRadius() / 100.0;
    fx = gradient.getFocal().x / 100.0;
    fy = gradient.getFocal().y / 100.0;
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
    float tempCx = (float)(userBounds.getX() + userBounds.getWidth()*cx);
    float tempCy = (float)(userBounds.getY() + userBounds.getHeight()*cy);
    float tempFx = (float)(userBounds.getX() + userBounds.getWidth()*fx);
    float tempFy = (float)(userBounds.getY() + userBounds.getHeight()*fy);
    // For example, 200 by 100 bounds with a radius of 50 percent give a radius of 100.
    float tempR = (float)(Math.max(userBounds.getWidth(),userBounds.getHeight())*radius);

    // A zero radius leaves every point outside the gradient, so it fills with the last stop colour.
    Paint paint = tempR > 0
      ? new RadialGradientPaint(tempCx, tempCy, tempR, tempFx, tempFy, frac, cols)
      : cols[cols.length-1];
    // dispose, getColorModel and getRaster delegate to this context, so createContext must be
    // called first. One fill at a time per instance.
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


  private BBrush.RadialGradient gradient;   // Baja Radial Gradient used in this class

  private float[] frac;                     // stop offsets as fractions 0..1

  private Color[] cols;                     // Java Array of colours used within gradient

  private double cx, cy, radius, fx, fy;    // center, radius and focal point as fractions

  private PaintContext context;             // context of the Batik gradient paint
}
