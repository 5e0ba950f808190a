package com.tridium.platform.archive;

import java.io.File;

/**
 * FileArchive collects files into one archive: each file written is kept
 * under its entry name, and the archive is complete once closed.
 */
public interface FileArchive
{
  void writeFile(File file, String entryName);

  void close();
}
