/*
 * Counts files and bytes as a mutable pair of longs. add folds another instance's counts into this
 * one. equals and hashCode compare both counts, so an instance used as a hash key must not change
 * after it is inserted.
 */
package com.tridium.migrator;

public class FileStats
{
  long fileCount;
  long byteCount;

  public FileStats()
  {
    this(0, 0);
  }

  public FileStats(long fc, long bc)
  {
    fileCount = fc;
    byteCount = bc;
  }

  public String toString()
  {
    return "fc:" + fileCount + "; bc:" + byteCount;
  }

  @Override public boolean equals(Object o)
  {
    if (o instanceof FileStats)
    {
      FileStats ms = (FileStats) o;
      return (((ms.fileCount == fileCount) && (ms.byteCount == byteCount)));
    }
    return false;
  }

  @Override public int hashCode()
  {
    int result = (int) (fileCount ^ (fileCount >>> 32));
    result = 31 * result + (int) (byteCount ^ (byteCount >>> 32));
    return result;
  }

  public void add(FileStats fs)
  {
    fileCount += fs.fileCount;
    byteCount += fs.byteCount;
  }
}
