// Stand-in for the runtime's file lock helper (com.tridium.nre.util.FileLock): checks that no other
// program holds a lock on a file before it is written.
package com.tridium.nre.util;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.OverlappingFileLockException;

public final class FileLock
{
  private FileLock() {}

  /** Throws FileLockException when another program holds a lock on the file. */
  public static void check(File f)
  {
    if (f == null || !f.isFile() || !f.canWrite()) return;
    try (RandomAccessFile raf = new RandomAccessFile(f, "rw"); FileChannel ch = raf.getChannel())
    {
      java.nio.channels.FileLock lock = ch.tryLock();
      if (lock == null) throw new FileLockException("file is locked: " + f);
      lock.release();
    }
    catch (OverlappingFileLockException e)
    {
      throw new FileLockException("file is locked: " + f);
    }
    catch (IOException e)
    {
      // not lockable here (such as a read-only mount): not locked by another program either
    }
  }
}
