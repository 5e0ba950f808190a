package com.tridium.alarm.db.file;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * The header at the start of an alarm store file: a magic number, the file format version, the
 * serial version of the alarm records, the page size and the pages per block. The pages start at
 * the data offset after it.
 */
public class AlarmStoreHeader
{
  /** The header of a new file for records of the given serial version. */
  public AlarmStoreHeader(int recordVersion)
  {
    this.recordVersion = recordVersion;
  }

  /** A header to be read from a file. */
  public AlarmStoreHeader()
  {
  }

  public int getRecordVersion() { return recordVersion; }
  public int getPageSize() { return pageSize; }
  public int getPagesPerBlock() { return pagesPerBlock; }
  public long getDataOffset() { return DATA_OFFSET; }

  public void write(RandomAccessFile io)
    throws IOException
  {
    io.writeInt(MAGIC);
    io.writeInt(FORMAT_VERSION);
    io.writeInt(recordVersion);
    io.writeInt(pageSize);
    io.writeInt(pagesPerBlock);
    io.write(new byte[(int)DATA_OFFSET - 20]);
  }

  public void read(RandomAccessFile io)
    throws IOException
  {
    if (io.readInt() != MAGIC) throw new IOException("Not an alarm database file.");
    int format = io.readInt();
    if (format != FORMAT_VERSION) throw new IOException("Unknown alarm database format " + format + '.');
    recordVersion = io.readInt();
    pageSize = io.readInt();
    pagesPerBlock = io.readInt();
    if (pageSize <= 12 || pagesPerBlock <= 0) throw new IOException("Alarm database header is invalid.");
  }

  private static final int MAGIC = 0x616c6462;   // "aldb"
  private static final int FORMAT_VERSION = 1;
  private static final long DATA_OFFSET = 64;

  private int recordVersion;
  private int pageSize = 512;
  private int pagesPerBlock = 8;
}
