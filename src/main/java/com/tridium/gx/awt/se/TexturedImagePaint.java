/*
 * Tiles a loaded image buffer with an AWT TexturePaint and serves as its own PaintContext.
 * createContext stores either the texture's context or a transparent one, based on whether the
 * image has loaded. getRaster then delegates to whichever context was stored. finishLoading must
 * run before createContext sees the image as loaded, because texturePaint is built there.
 */
package com.tridium.gx.awt.se;

import com.tridium.gx.awt.AwtEnv;

import java.awt.PaintContext;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.TexturePaint;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.ColorModel;
import java.awt.image.Raster;

import javax.baja.gx.BBrush;

/**
 * Paint for an image tiled by means of a TexturePaint.
 */
class TexturedImagePaint extends AwtImagePaint
{
  TexturedImagePaint(BBrush.Image brush)
  {
    super(brush);
  }

  void finishLoading()
  {
    // The anchor rectangle at (0,0) with the buffer's size makes one tile equal the image at its
    // natural size, repeating from the user-space origin.
    texturePaint = new TexturePaint(buffer, new Rectangle(0, 0, bufW, bufH));
  }
  
  public PaintContext createContext(ColorModel cm,
                                    Rectangle   dev,
                                    Rectangle2D user,
                                    AffineTransform xform,
                                    RenderingHints hints)
  {
    // The paint returns itself, so each call replaces the context stored by the previous one.
    if (isLoaded())
      textureContext = texturePaint.createContext(cm, dev, user, xform, hints);
    else
      unloadedContext = AwtEnv.TRANSPARENT.createContext(cm, dev, user, xform, hints);
    return this;
  }

  public Raster getRaster(int x, int y, int w, int h)
  {
    // If loading finished after createContext stored the transparent context, textureContext is
    // still null, and rasters come from the unloaded context.
    return (isLoaded() && textureContext != null ?
         textureContext.getRaster(x, y, w, h) :
         unloadedContext.getRaster(x, y, w, h));
  }

  TexturePaint   texturePaint;
  PaintContext   textureContext;

}
