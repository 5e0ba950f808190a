package com.tridium.gx.awt.se;

import java.awt.Rectangle;
import java.awt.image.Raster;

import javax.baja.gx.BBrush;

/**
 * Paint for a virtualized image that will tile across the x-axis.
 */
class XTiledImagePaint extends UntexturedImagePaint
{
  XTiledImagePaint(BBrush.Image brush)
  {
    super(brush);
  }

  public Raster getRaster(int x, int y, int w, int h)
  {
    if (isLoaded())
    {
      int userWidth = (int)(userBounds.getWidth());
      int transX = (int)(trans.getTranslateX());
      // Along x the image starts at the translation with no alignment, since tiles repeat to fill
      // the width.
      bufRect = new Rectangle((int)(trans.getTranslateX()),
        (int)(trans.getTranslateY() + valign(userBounds.getHeight())),
        bufW, bufH);
      initData(w, h);

      // Tiles repeat only across x, so a request wholly above or below the single row gets blanks.
      if (y + h < bufRect.y)
      {
        // Entirely above
        return blankRaster;
      }
      else if (y > bufRect.y + bufRect.height)
      {
        // Entirely below
        return blankRaster;
      }

      // Blanks are cleared in before tiles are copied so gaps stay transparent.
      dataRaster.setDataElements(0, 0, blankRaster);

      // Copy over pixels, repeating as necessary
      Rectangle rect = new Rectangle(bufRect);
      // Each pass shifts by one image width until it passes the right of the user bounds; at least
      // one pass always runs.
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

        rect.x += rect.width;
      }
      while (rect.x < (userWidth + transX));

      return dataRaster;
    }
    else
    {
      return unloadedContext.getRaster(x, y, w, h);
    }
  }
}
