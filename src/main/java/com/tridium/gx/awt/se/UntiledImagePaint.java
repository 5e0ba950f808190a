package com.tridium.gx.awt.se;

import java.awt.Rectangle;
import java.awt.image.Raster;

import javax.baja.gx.BBrush;

/**
 * Paint for an image that will fit on a single tile.
 */
class UntiledImagePaint extends UntexturedImagePaint
{
  UntiledImagePaint(BBrush.Image brush)
  {
    super(brush);
  }

  public Raster getRaster(int x, int y, int w, int h)
  {
    if (isLoaded())
    {
      // The image is placed at the device translation plus the alignment offset, recomputed on
      // each call since the transform can change between contexts.
      bufRect = new Rectangle((int)(trans.getTranslateX() + halign(userBounds.getWidth())),
                            (int)(trans.getTranslateY() + valign(userBounds.getHeight())),
                            bufW, bufH);
      initData(w, h);

      int px = x - bufRect.x;
      int py = y - bufRect.y;
      if (bufRect.contains(x, y, w, h))
      {
        // Fully contained, grab without copying
        return bufRaster.createChild(px, py, w, h, px, py, null);
      }
      else if (bufRect.intersects(x, y, w, h))
      {
        // Partially contained, copy over pixels
        dataRaster.setDataElements(0, 0, blankRaster);
        loadPixels(px, py, w, h, bufRect, bufRaster, dataRaster);
        return dataRaster;
      }
      else
      {
        // Entirely missed, return blanks
        return blankRaster;
      }
    }
    else
    {
      return unloadedContext.getRaster(x, y, w, h);
    }
  }
}
