package com.tridium.gx.awt.se;

import com.tridium.gx.awt.AwtEnv;

import java.awt.PaintContext;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.ColorModel;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;

import javax.baja.gx.BBrush;

/**
 * Generalizes a wrapper around the virtualized vs single-tile images.
 */
abstract class UntexturedImagePaint extends AwtImagePaint
{
  UntexturedImagePaint(BBrush.Image brush)
  {
    super(brush);
  }

  void finishLoading()
  {
    bufRaster = buffer.getRaster();
  }

  public PaintContext createContext(ColorModel cm,
                                    Rectangle   dev,
                                    Rectangle2D user,
                                    AffineTransform xform,
                                    RenderingHints hints)
  {
    // The transform and user bounds are stored for getRaster, which needs them to place the image
    // in device space.
    this.trans = xform;
    this.userBounds = user;
    if (!isLoaded())
    {
      unloadedContext = AwtEnv.TRANSPARENT.createContext(cm, dev, user, xform, hints);
    }
    return this;
  }

  /**
   * Gets the distance from the left of the user bounds,
   * where the image's left edge is to be placed.
   */
  protected double halign(double userWidth)
  {
    switch (brush.getHalign())
    {
      // Centering can give a negative offset when the image is wider than the bounds, e.g. width
      // 100 with bufW 140 gives -20.
      case 0: // center
        return (userWidth - bufW) / 2;
      case 3: // left
        return 0;
      case 4: // right
        return (userWidth - bufW);
    }
    // Halign codes other than 0, 3 and 4 are not supported and fail here.
    throw new IllegalStateException();
  }

  /**
   * Gets the distance from the top of the user bounds,
   * where the image's top edge is to be placed.
   */
  protected double valign(double userHeight)
  {
    switch (brush.getValign())
    {
      case 1: // top
        return 0;
      case 0: // center
        return (userHeight - bufH) / 2;
      case 2: // bottom
        return (userHeight - bufH);
    }
    // Valign codes other than 0, 1 and 2 are not supported and fail here.
    throw new IllegalStateException();
  }

  /**
   * Initialize local data buffers to the given dimensions.
   */ 
  protected void initData(int w, int h)
  {
    // The buffers only grow, so a later, smaller request reuses the larger rasters.
    if (w > dataW || h > dataH)
    {
      dataW = w;
      dataH = h;
      blankRaster = getColorModel().createCompatibleWritableRaster(dataW, dataH);
      dataRaster = getColorModel().createCompatibleWritableRaster(dataW, dataH);
    }
  }

  /**
   * Copies portions of the src data into the dest buffer,
   * with bounds checking to protect against overflow.
   */
  protected static void loadPixels(int x, int y, int w, int h, 
                                   Rectangle rect, Raster in, WritableRaster out)
  {
    int[] pixel = new int[4];
    // Columns are clipped on both sides: start past a negative offset and stop at the source
    // width, e.g. x=-3, w=10, width 5 copies columns 3 to 7.
    for (int col = (x < 0 ? -x : 0); col < (w + x > rect.width ? rect.width - x : w); col++)
    {
      int srcX = col + x;
      // Rows are clipped the same way against the source height.
      for (int row = (y < 0 ? -y : 0); row < (h + y > rect.height ? rect.height - y : h); row++)
      {
        int srcY = row + y;
        out.setPixel(col, row, in.getPixel(srcX, srcY, pixel));
      }
    }
  }

  /**
   * Buffer dimensions for writing out copied pixel data.
   */
  protected int dataW = 0;
  protected int dataH = 0;
  protected WritableRaster dataRaster;
  protected WritableRaster blankRaster;

  protected Rectangle2D userBounds;
  protected AffineTransform trans;

  /**
   * Retrieves raw pixel data from this image, without copying memory.
   */
  protected Raster bufRaster;

  /**
   * Specifies the location of the image (the first tile when tiled).
   */
  protected Rectangle bufRect;
}
