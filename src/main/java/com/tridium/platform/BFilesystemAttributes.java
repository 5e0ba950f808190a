/*
 * Holds the space and file-count figures of one filesystem as a struct of five properties. Each
 * figure defaults to -1 and the RAM-disk flag to false until set. The two- and four-argument
 * constructors fill the figures through the setters and leave the flag false.
 */
package com.tridium.platform;

import javax.baja.sys.BStruct;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * The size and use of one filesystem of a platform: total and free space in
 * KB, the file count and its limit (-1 when unknown), and whether it is a
 * RAM disk.
 */
public class BFilesystemAttributes
  extends BStruct
{
  /**
   * In KB like freeSpace; the -1 default stays until a constructor or setter gives a value.
   */
  public static final Property totalSpace = newProperty(1, -1L, null);
  public long getTotalSpace() { return getLong(totalSpace); }
  public void setTotalSpace(long v) { setLong(totalSpace, v, null); }

  public static final Property freeSpace = newProperty(1, -1L, null);
  public long getFreeSpace() { return getLong(freeSpace); }
  public void setFreeSpace(long v) { setLong(freeSpace, v, null); }

  /**
   * A limit of -1 is the unknown case, which the two-argument constructor always produces.
   */
  public static final Property maxFileCount = newProperty(1, -1L, null);
  public long getMaxFileCount() { return getLong(maxFileCount); }
  public void setMaxFileCount(long v) { setLong(maxFileCount, v, null); }

  public static final Property currentFileCount = newProperty(1, -1L, null);
  public long getCurrentFileCount() { return getLong(currentFileCount); }
  public void setCurrentFileCount(long v) { setLong(currentFileCount, v, null); }

  public static final Property isRamDisk = newProperty(1, false, null);
  public boolean getIsRamDisk() { return getBoolean(isRamDisk); }
  public void setIsRamDisk(boolean v) { setBoolean(isRamDisk, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BFilesystemAttributes.class);

  public BFilesystemAttributes() {}

  /**
   * Space only: new BFilesystemAttributes(1024, 512) gives both file counts -1.
   */
  public BFilesystemAttributes(long totalSpace, long freeSpace)
  {
    this(totalSpace, freeSpace, -1L, -1L);
  }

  /**
   * isRamDisk is not a parameter, so it keeps its false default here.
   */
  public BFilesystemAttributes(long totalSpace, long freeSpace, long maxFileCount, long currentFileCount)
  {
    setTotalSpace(totalSpace);
    setFreeSpace(freeSpace);
    setMaxFileCount(maxFileCount);
    setCurrentFileCount(currentFileCount);
  }
}
