/*
 * Holds an image's size and its pixels as packed ARGB ints for the micro environment.
 * syncDimensions takes the size from the shared MicroImageManager cache without decoding the
 * image. sync resolves the first ord, decodes it with SWT's ImageLoader and transcodes every pixel
 * into data. getPixels hands out a copy of that array, setPixels replaces it when its length
 * matches the current size, and dispose drops the pixels and zeroes the size.
 */
package com.tridium.gx.micro;

import com.tridium.gx.ImagePeer;

import java.io.InputStream;
import java.util.logging.Level;

import javax.baja.file.BIFile;
import javax.baja.gx.BImage;
import javax.baja.gx.Graphics;
import javax.baja.naming.BOrd;
import javax.baja.naming.BOrdList;
import javax.baja.naming.UnresolvedException;

import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.graphics.RGB;

public class MicroImagePeer
  implements ImagePeer
{

  @SuppressWarnings("unused")
  private MicroImagePeer()
    throws Exception
  {
  }

  public MicroImagePeer(BImage image)
  {
    this.image = image;
  }

  public Graphics getGraphics()
  {
    return null;
  }

  public double getWidth() { return width; }

  public double getHeight() { return height; }

  public boolean animate() { return false; }

  public void dispose()
  {
    data  = null;
    height = 0;
    width  = 0;
  }

  public boolean isDimensionsLoaded()
  {
    return dimensionLoaded;
  }

  public void syncDimensions()
  {
    // The image's own ord list only decides whether there is anything to load and names the ord in
    // log messages; the cache looks the image up by its absolute ord list.
    BOrdList ordList = image.getOrdList();
    if (ordList.isNull() || ordList.size() == 0) return;
    BOrd ord = ordList.get(0);
    try
    {
      MicroImageData info = MicroImageManager.fetchDimensions(image);
      if (info != null)
      {
        this.height = info.dimensions.height();
        this.width  = info.dimensions.width();
        dimensionLoaded = true;
      }
    }
    catch (Throwable e)
    {

      // Failures are logged only at FINE; width, height and dimensionLoaded keep their previous
      // values.
      if (MicroEnv.logger.isLoggable(Level.FINE))
        MicroEnv.logger.log(Level.FINE, "MicroEnv: Cannot load image dimensions\"" + ord + "\"", e);
    }
  }

  public boolean isLoaded()
  {
    return data != null;
  }

  public void sync()
  {
    BOrdList ordList = image.getOrdList();
    if (ordList.isNull() || ordList.size() == 0) return;
    BOrd ord = ordList.get(0);
    try
    {
      // Resolves with no base, whereas MicroImageManager resolves against the local host.
      BIFile file = (BIFile)ord.resolve().get();
      ImageLoader loader = new ImageLoader();
      ImageData imageData;
      try (InputStream in = file.getInputStream())
      {
        // Only the first frame of a multi-frame file is used; the try-with-resources block closes
        // the stream either way.
        imageData = loader.load(in)[0];
      }
      height = imageData.height;
      width  = imageData.width;

      // transcode to ARGB pixels
      this.data = new int[(int)(width * height)];
      // The output holds width × height pixels row by row, at index x + y*width.
      int[] scanline = new int[imageData.width];
      for(int y=0; y<imageData.height; ++y)
      {
        imageData.getPixels(0, y, imageData.width, scanline, 0);
        for(int x=0; x<scanline.length; x++)
        {
          int alpha;
          // Alpha comes from the image-wide value when it is not -1, else from the per-pixel alpha
          // byte at the same index, else fully opaque 0xff.
          if (imageData.alpha != -1) alpha = imageData.alpha;
          else if (imageData.alphaData != null) alpha = imageData.alphaData[x+y*imageData.width];
          else alpha = 0xff;

          int red, green, blue;
          if (imageData.palette.isDirect)
          {
            int pixel = scanline[x];
            red   = pixel & imageData.palette.redMask;
            // Direct palettes keep each channel in a bit field: mask the channel, then shift right
            // for a negative shift or left for a positive one. With redMask 0xFF0000 and redShift
            // -16, pixel 0x12AB34 gives red 0x12.
            red   = (imageData.palette.redShift < 0) ? red >>> -imageData.palette.redShift : red << imageData.palette.redShift;
            green = pixel & imageData.palette.greenMask;
            green = (imageData.palette.greenShift < 0) ? green >>> -imageData.palette.greenShift : green << imageData.palette.greenShift;
            blue  = pixel & imageData.palette.blueMask;
            blue  = (imageData.palette.blueShift < 0) ? blue >>> -imageData.palette.blueShift : blue << imageData.palette.blueShift;
          }
          else
          {
            // Indexed images look up the pixel value in the palette's RGB table.
            RGB rgb = imageData.palette.getRGBs()[scanline[x]];
            red   = rgb.red;
            green = rgb.green;
            blue  = rgb.blue;
          }

          // Packs the channels into one int from the high byte down as alpha, red, green, blue:
          // opaque pure red is 0xFFFF0000.
          this.data[x+y*imageData.width] =
            (alpha & 0xff) << 24 |
            (red   & 0xff) << 16 |
            (green & 0xff) <<  8 |
            (blue  & 0xff) <<  0;
        }
      }

    }
    catch (UnresolvedException ue)
    {
      // Both handlers print the stack trace; a size or pixels already set before the failure stay
      // in place.
      if (MicroEnv.logger.isLoggable(Level.WARNING))
        MicroEnv.logger.log(Level.WARNING, "MicroEnv: Cannot resolve image \"" + ord + "\"", ue);
      ue.printStackTrace();
    }
    catch (Throwable e)
    {
      if (MicroEnv.logger.isLoggable(Level.FINE))
        MicroEnv.logger.log(Level.FINE, "MicroEnv: Cannot load image \"" + ord + "\"", e);
      e.printStackTrace();
    }
  }

///////////////////////////////////////////////////////////////////
// ImagePeer Interface
///////////////////////////////////////////////////////////////////

  public int[] getPixels()
  {
    // Returns an empty array before sync or after dispose, otherwise a copy, so callers cannot
    // change the stored pixels through it.
    if (data == null)
    {
      return new int[0];
    }
    else
    {
      int[] copy = new int[data.length];
      System.arraycopy(data, 0, copy, 0, data.length);
      return copy;
    }
  }

  public void setPixels(int[] pixels)
  {
    // The length must equal the current width × height, for example 12 for a 4x3 image; the array
    // is stored as given, not copied.
    if (pixels.length != (width * height))
    {
      throw new IllegalStateException("MicroImagePeer: pixels.length != width x height");
    }
    this.data      = pixels;
  }

//////////////////////////////////////////////////////////////////
// Attributes
//////////////////////////////////////////////////////////////////

  double     width  = 0;
  double     height = 0;
  int[]      data = null;
  BImage image;
  /**
   * Set only by a successful syncDimensions; dispose does not clear it.
   */
  boolean dimensionLoaded = false;

}
