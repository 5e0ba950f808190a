package com.tridium.gx.micro;

import javax.baja.file.BIFile;
import javax.baja.gx.BImage;
import javax.baja.gx.Size;
import javax.baja.naming.BOrdList;
import javax.baja.sys.BAbsTime;

/**
 * The MicroImageData class contains BImage data and additional information about
 * multiple BImages, such as access time and reference to the associated file, if any.
 *
 */
public class MicroImageData
{
  MicroImageData(BImage image)
  {
    this.image = image;
    // A null image means the data has not been loaded yet.
    loaded = image != null;
  }

  public double getWidth() { return image == null ? 0.0f : image.getWidth(); }

  public double getHeight() { return image == null ? 0.0f : image.getHeight(); }

  /**
   * Checks if the image file has been modified more recently than the
   * cached fileTime.
   */
  boolean hasFileBeenModified()
  {
    if (file == null) { return false; }
    // Any difference in the last-modified time, earlier or later, counts as modified.
    return !file.getLastModified().equals(fileTime);
  }

  /**
   * Returns true if the image data contained by a MicroImageData object
   * has not been used in the last 15 minutes, and false otherwise.
   */
  boolean trim(long now)
  {
    // 900000 ms is 15 minutes; now and lastUsedTicks must use the same millisecond clock.
    return now - lastUsedTicks > 900000L; // 15 minutes
  }

  BImage image;
  Size dimensions;
  BOrdList ordList;
  String cacheKey;
  long lastUsedTicks;
  BIFile file;
  BAbsTime fileTime;
  boolean loaded;

}
