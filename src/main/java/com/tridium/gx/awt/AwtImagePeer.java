/*
 * Presents an ImageData through the image-peer interface. Size, graphics and disposal delegate to
 * the data, and image() returns the current animation frame when an animator is present. sync()
 * blocks until ImageData.loaded() marks the data loaded and notifies waiters.
 */
package com.tridium.gx.awt;

import com.tridium.gx.ImagePeer;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.PixelGrabber;

import javax.baja.gx.Graphics;

public final class AwtImagePeer implements ImagePeer
{

  public AwtImagePeer(ImageData data)
  {
    this.data = data;
  }

  AwtImagePeer(Image image)
  {
    this(new ImageData(image));
  }

  public java.awt.Image image() { return data.getAnimatedImage(); }
  public Graphics getGraphics() { return data.getGraphics(); }  
  public double getWidth() { return data.getWidth(); }
  public double getHeight() { return data.getHeight(); }

  /**
   * Pixels are read row by row, with scan width w, into a w*h array. Any failure is swallowed,
   * leaving unread entries at 0.
   */
  public int[] getPixels()
  {
    int w = (int)data.getWidth();
    int h = (int)data.getHeight();
    int[] pixels = new int[w*h];
    try
    {
      PixelGrabber pg = new PixelGrabber(data.image, 0, 0, w, h, pixels, 0, w);
      pg.grabPixels();
    }
    catch(Exception e) {}
    return pixels;
  }

  public void setPixels(int[] pixels)
  {
    // Only in-memory BufferedImages can be written, and pixels must hold exactly width*height
    // values in row order.
    if (data.image instanceof BufferedImage)
    {
      int w = (int)data.getWidth();
      int h = (int)data.getHeight();
      if (pixels.length != w*h)
        throw new IllegalStateException("AwtImagePeer.setPixels: pixels.length != width x height");
      BufferedImage bi = (BufferedImage)data.image;
      bi.setRGB(0,0,w,h, pixels, 0, w);
    }
    else
    {
      System.out.println("AwtImagePeer.setPixels: Can not set pixels for non-memory images.");
    }
  }

  public void dispose()
  {
    data.dispose();
  }

  public boolean isDimensionsLoaded() { return isLoaded(); }
  public void   syncDimensions()      { sync(); }
  public boolean isLoaded() { return data.loaded; }
  public void sync()
  {
    // Loaded data returns at once. Otherwise the thread waits on data's monitor until loaded is
    // true, ignoring interrupts.
    if (data.loaded) return;
    synchronized(data)
    {
      while(!data.loaded)
        try { data.wait(); } catch(InterruptedException e) {}
    }
  }

  public boolean animate()
  {
    return data.animate();
  }

  public final ImageData data;

}
