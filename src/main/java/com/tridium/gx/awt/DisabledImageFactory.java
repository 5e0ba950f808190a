/*
 * Produces disabled-looking copies of images by halving each pixel's alpha while keeping its
 * colour. convert feeds the source through one shared filter instance and creates the result
 * through a shared Component. It then blocks on a shared MediaTracker until the image is produced
 * and unregisters it afterward.
 */
package com.tridium.gx.awt;

import java.awt.Component;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.image.FilteredImageSource;
import java.awt.image.RGBImageFilter;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

/**
 * DisabledImageFactory converts a source image into a disabled version.
 */
public class DisabledImageFactory
  extends RGBImageFilter
{
  public static synchronized Image convert(Image colorImage)
  {
    // synchronized so the shared filter and tracker serve one conversion at a time
    FilteredImageSource newImg = new FilteredImageSource(colorImage.getSource(), filter);
    Image disabledImage = component.createImage(newImg);
    tracker.addImage(disabledImage, 0);

    // wait for the filtered image inside a privileged block
    try
    {
      try
      {
        AccessController.doPrivileged(new PrivilegedExceptionAction<Object>()
        {
          @Override
          public Object run() throws Exception
          {
            tracker.waitForID(0, 0L);
            return null;
          }
        });
      }
      catch (PrivilegedActionException e)
      {
        // The action can only throw InterruptedException from waitForID, so it is unwrapped here
        // and handled the same way as a direct interrupt.
        throw (InterruptedException) e.getException();
      }
    }
    catch (InterruptedException e)
    {
      // An interrupted wait still returns the image, which may not be fully produced.
      System.out.println("DisabledImageFactory.convert -> interrupted");
    }

    // Unregistering keeps the shared tracker from accumulating every converted image.
    tracker.removeImage(disabledImage, 0);
    return disabledImage;
  }

  ////////////////////////////////////////////////////////////////
  // Implementation
  ////////////////////////////////////////////////////////////////

  private DisabledImageFactory()
  {
    // With IndexColorModel filtering off, filterRGB is called for each pixel with real
    // coordinates. It is not called once per palette entry with -1 coordinates, which would index
    // pixels out of range.
    canFilterIndexColorModel = false;
  }

  @Override
  public void setDimensions(int width, int height)
  {
    super.setDimensions(width, height);
    // The array is sized for each image before filtering, so filterRGB can record every pixel at
    // [x][y].
    pixels  = new int[width][height];
    this.width = width;
    this.height = height;
  }

  @Override
  public int filterRGB(int x, int y, int rgb)
  {
    // Example: 0xFF336699 has alpha 255, which is halved to 127, giving 0x7F336699.
    int alpha = ((rgb>>24) & 0xff);

    // lower alpha by one-half
    alpha = (alpha >> 1) & 0xff;
    pixels[x][y] = (alpha << 24) | (rgb & 0x00ffffff);
    return pixels[x][y];
  }

  ////////////////////////////////////////////////////////////////
  // Fields
  ////////////////////////////////////////////////////////////////

  final static DisabledImageFactory filter = new DisabledImageFactory();
  final static Component component = new Component() { private static final long serialVersionUID = 4208017902601162841L; };
  final static MediaTracker tracker = new MediaTracker(component);
  protected float[] hsb;
  protected int[][] pixels;
  protected int     width;
  protected int     height;

  protected static final int OUTLINE_COLOR = 0xFF666666;
}
