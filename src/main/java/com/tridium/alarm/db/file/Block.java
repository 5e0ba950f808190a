package com.tridium.alarm.db.file;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * A run of pages read from and written to the alarm store file as one unit.
 */
class Block
{
  Block(AlarmStore store, int index)
  {
    this.index = index;
    AlarmStoreHeader header = store.getHeader();
    int pageSize = header.getPageSize();
    bytes = new byte[pageSize * header.getPagesPerBlock()];
    pages = new Page[header.getPagesPerBlock()];
    for (int i = 0; i < pages.length; i++) pages[i] = new Page(this, i * pageSize, pageSize);
  }

  int getIndex() { return index; }

  /** The size of the block in bytes. */
  int getSize() { return bytes.length; }

  boolean isDirty() { return dirty; }

  Page getPage(int i) { return pages[i]; }

  /** Marks every page free. */
  void clear()
  {
    for (Page p : pages) p.clear();
  }

  void read(RandomAccessFile io)
    throws IOException
  {
    io.readFully(bytes);
    dirty = false;
  }

  void write(RandomAccessFile io)
    throws IOException
  {
    io.write(bytes);
    dirty = false;
  }

  final byte[] bytes;
  boolean dirty;
  private final int index;
  private final Page[] pages;
}
