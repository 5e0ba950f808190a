/*
 * Orders FilePath values by comparing their bodies, for use through the shared INSTANCE.
 */
package com.tridium.platform.daemon.file;

import java.util.Comparator;

import javax.baja.file.FilePath;

/**
 * FilePathComparator orders file paths by their body.
 */
public class FilePathComparator
  implements Comparator<FilePath>
{
  private FilePathComparator()
  {
  }

  @Override
  public int compare(FilePath first, FilePath second)
  {
    // Paths with equal bodies compare as 0, so a sorted set keeps only one of them.
    return first.getBody().compareTo(second.getBody());
  }

  public static FilePathComparator INSTANCE = new FilePathComparator();
}
