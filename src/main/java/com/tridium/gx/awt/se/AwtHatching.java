/*
 * Fills rectangles with 45-degree hatch lines, one pixel wide and five pixels apart along each
 * axis, by serving as its own Java2D Paint and PaintContext. fillRect installs this paint,
 * createContext records only the transform's translation, and getRaster draws the lines for each
 * tile into a cached raster. The pattern is anchored to the translated origin and is not scaled.
 */
package com.tridium.gx.awt.se;

import com.tridium.gx.Hatching;
import com.tridium.gx.awt.AwtGraphics;

import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.PaintContext;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.ColorModel;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;

import javax.baja.gx.BColor;
import javax.baja.gx.Graphics;

/**
 * AwtHatching is the Java SE AWT implementation of
 * the Hatching.
 *
 */
public class AwtHatching
  implements Hatching, Paint, PaintContext
{


  public void fillRect(Graphics g, double x, double y, double width, double height)
  {
    Graphics2D g2 = ((AwtGraphics)g).getAwtGraphics();

    g2.setPaint(this);
    g2.fillRect((int)x, (int)y, (int)width, (int)height);

  }

  public void setColor(BColor color)
  {
     pixel[0] = color.getRed();
     pixel[1] = color.getGreen();
     pixel[2] = color.getBlue();
     pixel[3] = color.getAlpha();
  }

  public PaintContext createContext(ColorModel cm, Rectangle deviceBounds,
      Rectangle2D userBounds, AffineTransform xform, RenderingHints hints)
  {
    dx = xform.getTranslateX();
    dy = xform.getTranslateY();

    return this;
  }


  public int getTransparency() { return java.awt.Transparency.TRANSLUCENT; }
  public void dispose() {}
  public ColorModel getColorModel() { return COLOR_MODEL; }

  public Raster getRaster(int x, int y, int w, int h)
  {
     if ((w <= width) && (h <= height)) {
        raster.setDataElements(0, 0, blank);
     }
     else {
        width = w;
        height = h;
        raster = COLOR_MODEL.createCompatibleWritableRaster(width, height);
        blank = COLOR_MODEL.createCompatibleWritableRaster(width, height);
     }

     int x0 = (int)Math.round((x-dx));  // adjust the x to where fill starts
     int y0 = (int)Math.round((y-dy));  // adjust the y to where fill starts
     int x1 = x0+w;
     int y1 = y0+h;
     // Lines are the points where a+b has remainder size-1. Every tile point has an a+b of at
     // least x0+y0, so the search starts there, and n then becomes that line's row at column x0.
     // With x0 2 and y0 3 the search stops at 9, and n is 7.
     int n;

     // find the first diagonal on the hatch spacing
     for (n=x0+y0; Math.floorMod(n, size) != (size-1); n++) ;
     n-= x0;

     // A line starting at row i still crosses the tile while i is below y0+w+h-1, and twice the
     // larger side is at least w+h, so this bound reaches all of them.
     int yy = y0 + 2*Math.max(w,h);

     for (int i = n; i < yy; i+=size)
     {
       int b = i;
       // Each line steps one pixel right and one up, ending at the tile's right edge or once it
       // rises above the top; points still below the bottom are skipped.
       for(int a = x0; a < x1 && b>=y0; a++,b--)
       {
         if (a >= x0 && b < y1)
           raster.setPixel(a-x0, b-y0, pixel);
       }
     }

     return raster;

  }

  private static final ColorModel COLOR_MODEL = ColorModel.getRGBdefault();

  private static final int size = 5;

  private int[] pixel = new int[4];
  private double dx, dy;
  private int width = 0, height = 0;
  private WritableRaster raster;
  private Raster blank;
}
