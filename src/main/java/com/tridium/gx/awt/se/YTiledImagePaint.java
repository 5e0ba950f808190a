package com.tridium.gx.awt.se;

import java.awt.Rectangle;
import java.awt.image.Raster;

import javax.baja.gx.BBrush;

/**
 * Paint for a virtualized image that will tile across the y-axis.
 */
class YTiledImagePaint extends UntexturedImagePaint
{
  YTiledImagePaint(BBrush.Image brush)
  {
    super(brush);
  }

  public Raster getRaster(int x, int y, int w, int h)
  {
    if (isLoaded())
    {
      int transY = (int)(trans.getTranslateY());
      int userHeight = (int)(userBounds.getHeight());
      // Along y the image starts at the translation with no alignment, since tiles repeat to fill
      // the height.
      bufRect = new Rectangle((int)(trans.getTranslateX() + halign(userBounds.getWidth())),
        (int)(trans.getTranslateY()),
        bufW, bufH);
      initData(w, h);

      // Tiles repeat only down y, so a request wholly left or right of the single column gets
      // blanks.
      if (x + w < bufRect.x)
      {
        // Entirely left
        return blankRaster;
      }
      else if (x > bufRect.x + bufRect.width)
      {
        // Entirely right
        return blankRaster;
      }

      // Blanks are cleared in before tiles are copied so gaps stay transparent.
      dataRaster.setDataElements(0, 0, blankRaster);

      // Copy over pixels, repeating as necessary
      Rectangle rect = new Rectangle(bufRect);
      // Each pass shifts by one image height until it passes the bottom of the user bounds; at
      // least one pass always runs.
      do
      {
        int px = x - rect.x;
        int py = y - rect.y;
        // A request inside one tile returns that tile's shared pixels at once, skipping the copy.
        if (rect.contains(x, y, w, h))
        {
          // Fully contained, grab without copying
          return bufRaster.createChild(px, py, w, h, px, py, null);
        }
        else if (rect.intersects(x, y, w, h))
        {
          // Partially contained, copy over pixels
          loadPixels(px, py, w, h, rect, bufRaster, dataRaster);
        }
        // Otherwise, not contained, not intersecting: skip out

        rect.y += rect.height;
      }
      while (rect.y < (userHeight + transY));

      return dataRaster;
    }
    else
    {
      return unloadedContext.getRaster(x, y, w, h);
    }
  }
}
