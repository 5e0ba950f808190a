/*
 * Fills rectangles with a grid of one-pixel lines by serving as its own Java2D Paint and
 * PaintContext. fillRect installs this object as the paint, then Java2D calls createContext, which
 * keeps the device transform, and getRaster once per tile. setSize and setColor set the spacing
 * and colour that every later fill shares.
 */
package com.tridium.gx.awt.se;

import com.tridium.gx.GraphPaper;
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
 * AwtGraphPaper is the Java SE AWT implementation of
 * GraphPaper.
 *
 */
public class AwtGraphPaper
  implements GraphPaper, Paint, PaintContext
{

  public void fillRect(Graphics g, double x, double y, double width, double height)
  {
    Graphics2D g2 = ((AwtGraphics)g).getAwtGraphics();

    g2.setPaint(this);
    g2.fillRect((int)x, (int)y, (int)width, (int)height);

  }

  public void setSize(int size)
  {
     this.size = size;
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
     this.xform = xform;
     return this;
  }


  public int getTransparency() { return java.awt.Transparency.TRANSLUCENT; }
  public void dispose() {}
  public ColorModel getColorModel() { return COLOR_MODEL; }

  public Raster getRaster(int x, int y, int w, int h)
  {
     // A cached raster of at least w by h is cleared to transparent by copying blank over it and
     // then reused, so the result can be larger than asked; a bigger request replaces both
     // rasters.
     if ((w <= width) && (h <= height)) {
        raster.setDataElements(0, 0, blank);
     }
     else {
        width = w;
        height = h;
        raster = COLOR_MODEL.createCompatibleWritableRaster(width, height);
        blank = COLOR_MODEL.createCompatibleWritableRaster(width, height);
     }

     // Draw in verticals
     double vsize = size*(xform.getScaleX());
     double n = (x - xform.getTranslateX()) % vsize;
     // n is how far the tile starts past the last line, so the first line sits vsize-n pixels in.
     // With size 10, scale 1, translate 0 and x 23, n is 3 and the line falls at column 7, device
     // x 30; x 20 gives n 0, raised to 10, so the line falls at column 0.
     if (n <= 0) n += vsize;
     for (double aa = vsize-n; aa < w; aa+=vsize)
     {
        for (int b = 0; b < h; b++)
          raster.setPixel((int)aa,b, pixel);
     }

     // Draw in horizontals
     double hsize = size*(xform.getScaleY());
     n = (y - xform.getTranslateY()) % hsize;
     if (n <= 0) n += hsize;
     for (double bb = hsize-n; bb < h; bb+=hsize)
     {
        for (int a = 0; a < w; a++)
           raster.setPixel(a,(int)bb, pixel);
     }

    return raster;
  }

  private static final ColorModel COLOR_MODEL = ColorModel.getRGBdefault();

  private int size;

  private int[] pixel = new int[4];
  private AffineTransform xform;

  private int width = 0, height = 0;
  private WritableRaster raster;
  private Raster blank;
}
