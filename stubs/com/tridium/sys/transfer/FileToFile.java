// Stand-in for the host's file transfer (com.tridium.sys.transfer.FileToFile): the naming of pasted files.
package com.tridium.sys.transfer;

import java.util.HashSet;
import java.util.Set;

import javax.baja.file.BDirectory;
import javax.baja.file.BIFile;

public final class FileToFile
{
  private FileToFile() {}

  /** True if no file in the directory has the name. */
  public static boolean isUniqueFilename(BDirectory dir, String name)
  {
    for (BIFile f : dir.listFiles()) if (f.getFileName().equals(name)) return false;
    return true;
  }

  /** The name, or "<base>(n)<ext>" with the lowest n, that no file in the directory has. */
  public static String getUniqueFilename(BDirectory dir, String name)
  {
    Set<String> used = new HashSet<>();
    for (BIFile f : dir.listFiles()) used.add(f.getFileName());
    if (!used.contains(name)) return name;
    int dot = name.lastIndexOf('.');
    String base = dot < 0 ? name : name.substring(0, dot), ext = dot < 0 ? "" : name.substring(dot);
    for (int i = 1; ; ++i)
      if (!used.contains(base + "(" + i + ")" + ext)) return base + "(" + i + ")" + ext;
  }
}
