/*
 * Holds one AWT image with its load state, an optional animator, the file it came from and its
 * last-use ticks. Loading code calls loaded() to wake waiters and, if requested, repaint.
 * hasFileBeenModified() compares the file's current modification time with the one setFile
 * recorded. trim() reports entries that are both large and long idle.
 */
package com.tridium.gx.awt;

import com.tridium.gx.GxEnv;

import java.awt.Graphics2D;
import java.awt.Image;

import javax.baja.file.BIFile;
import javax.baja.gx.BTransform;
import javax.baja.gx.Graphics;
import javax.baja.naming.BOrdList;
import javax.baja.sys.BAbsTime;

public class ImageData 
{
////////////////////////////////////////////////////////////////
// Construction
////////////////////////////////////////////////////////////////

  ImageData(Image image)
  {
    this.image = image;
    this.loaded = (image != null);
  }

////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////

  public Image getImage() { return image; }
  public Graphics getGraphics() { return ((AwtEnv)AwtEnv.get()).makeGraphics((Graphics2D)image.getGraphics()); }
  public double getWidth() { return image == null ? 0:image.getWidth(null); }
  public double getHeight() { return image == null ? 0:image.getHeight(null); } 

  public void dispose()
  {
    // Data with a cache key is left untouched. Otherwise the image is flushed and dropped, so
    // width and height read 0 afterward.
    if (cacheKey != null) { return; }
    if (image != null)
    {
      image.flush();
      image = null;
    }
  }

  void setFile(BIFile file, int fileSize)
  {
    // only the first file's modification time is tracked, sizes accumulate
    if (this.file == null)
    {
      this.file = file;
      this.fileTime = file.getLastModified();
    }
    this.fileSize += fileSize;
  }

  boolean hasFileBeenModified()
  {
    if (file == null) { return false; }
    BAbsTime modified = file.getLastModified();
    return !modified.equals(fileTime);
  }

  /**
   * Synchronized so that notifyAll wakes threads waiting on this object in AwtImagePeer.sync. The
   * repaint request fires only once.
   */
  synchronized void loaded()
  {
    this.loaded = true;
    notifyAll();
    if (repaintOnLoad)
    {
      repaintOnLoad = false;
      GxEnv.get().repaintAll();
    }
  }

  boolean trim(long now)
  {
    // True only above 10240 bytes of file data and when unused for more than 900000 ticks. For
    // example, a 20000-byte file idle for 600000 ticks is kept.
    if ( (fileSize > 10240) && (now - lastUsedTicks > 15 * 60 * 1000L)) { return true; }
    return false;
  }

  Image getAnimatedImage()
  {
    if (animator == null)
      return image;
    return animator.getAnimatedImage();
  }

  boolean animate()
  {
    if (animator == null) return false;
    return animator.animate();
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  Image image;
  ImageAnimator animator;
  BOrdList ordList;
  String cacheKey;
  long lastUsedTicks;

  BIFile file;
  BAbsTime fileTime;
  int fileSize;

  boolean loaded;
  public boolean repaintOnLoad;
  BTransform.Scale scale;
      
}
