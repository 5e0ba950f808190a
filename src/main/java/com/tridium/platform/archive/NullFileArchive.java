/*
 * FileArchive that discards every file written to it and does nothing on close.
 */
package com.tridium.platform.archive;

import java.io.File;

public class NullFileArchive implements FileArchive
{
  public void writeFile(File file, String entryName) {}

  public void close() {}
}
