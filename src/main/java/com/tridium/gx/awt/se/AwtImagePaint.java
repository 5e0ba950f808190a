/*
 * Base for paints that draw a brush's image and load it lazily. make picks a subclass from the
 * brush's tile mode. isLoaded turns the peer image into a BufferedImage once the peer reports it
 * loaded, then lets the subclass finish its set-up. Until then the colour-model methods answer
 * with defaults, so they can be asked before the image is ready.
 */
package com.tridium.gx.awt.se;

import com.tridium.gx.awt.AwtEnv;
import com.tridium.gx.awt.AwtImagePeer;
import com.tridium.gx.awt.ImageData;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.Paint;
import java.awt.PaintContext;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;

import javax.baja.gx.BBrush;
import javax.baja.gx.BImage;

abstract class AwtImagePaint
  implements Paint, PaintContext
{

//////////////////////////////////////////////////////////////////////////
// Abstract
//////////////////////////////////////////////////////////////////////////

  abstract void finishLoading();

//////////////////////////////////////////////////////////////////////////
// Construction
//////////////////////////////////////////////////////////////////////////

  static AwtImagePaint make(BBrush.Image brush)
  {
    // Asks the image peer to repaint when loading ends; any failure here is printed and the paint
    // is still built.
    try {
      AwtEnv.peer(brush.getImage()).data.repaintOnLoad = true;
    }
    catch(Exception e){ e.printStackTrace(); }
    // tile mode: 0 none, 1 textured, 2 horizontal, 3 vertical
    switch(brush.getTile())
    {
      case 0:  return new UntiledImagePaint(brush);
      case 1:  return new TexturedImagePaint(brush);
      case 2:  return new XTiledImagePaint(brush);
      case 3:  return new YTiledImagePaint(brush);
      default: throw new IllegalStateException();
    }
  }

  protected AwtImagePaint(BBrush.Image brush)
  {
    this.brush  = brush;
    this.loaded = false;
  }

//////////////////////////////////////////////////////////////////////////
// Image Loading
//////////////////////////////////////////////////////////////////////////

  boolean isLoaded()
  {
    // Once loaded, the cached buffer is kept and later calls skip the peer. A null image returns
    // false without setting loaded, so the check runs again next time.
    if(loaded) return true;
    BImage bmg = brush.getImage();
    AwtImagePeer p = AwtEnv.peer(bmg);
    if (p.isLoaded()) {
      ImageData d = p.data;
      Image image = d.getImage();
      if (image == null) return false;
      bufW = image.getWidth(null);
      bufH = image.getHeight(null);
      // Images that are not buffered are drawn once into an ARGB buffer of the same size, so
      // buffer is always a BufferedImage whatever the peer holds.
      if (image instanceof BufferedImage) {
        buffer = (BufferedImage)image;
      } else {
        buffer = new BufferedImage(bufW, bufH, BufferedImage.TYPE_INT_ARGB);
        Graphics g = buffer.getGraphics();
        g.drawImage(image, 0, 0, null);
        g.dispose();
      }
      // finishLoading runs after buffer, bufW and bufH are filled but before loaded is set, so if
      // it throws, loaded stays false and loading is tried again.
      finishLoading();
      loaded = true;
      return true;
    }
    return false;
  }

//////////////////////////////////////////////////////////////////////////
// ColorModel
//////////////////////////////////////////////////////////////////////////

  public int getTransparency()
    { if (isLoaded()) return buffer.getColorModel().getTransparency(); return AwtEnv.TRANSPARENT.getTransparency(); }
  public void dispose() { }
  public ColorModel getColorModel()
    { if (isLoaded()) return buffer.getColorModel(); else return ColorModel.getRGBdefault(); }

//////////////////////////////////////////////////////////////////////////
// Fields
//////////////////////////////////////////////////////////////////////////

  protected BBrush.Image brush;
  protected boolean loaded;
  protected PaintContext unloadedContext;
  protected BufferedImage buffer;
  protected int bufW, bufH;
}
