package com.tridium.alarm.db.file;

/**
 * One page of a block: a 12 byte header (the page's number within its record, or -1 when the
 * page is free; the record's page count; the next page of the record, or -1; the count of data
 * bytes) and then the record's bytes. Writes mark the block dirty.
 */
class Page
{
  Page(Block block, int offset, int size)
  {
    this.block = block;
    this.offset = offset;
    this.size = size;
  }

  /** The page's number within its record, -1 for a free page. */
  int getPageOfRecord() { return getShort(0); }

  /** The number of pages of the record. */
  int getPageCount() { return getShort(2); }

  /** The next page of the record, or -1. */
  int getNextPage() { return getInt(4); }

  /** The count of record bytes on this page. */
  int getLength() { return getInt(8); }

  /** Copies the page's record bytes into the buffer. */
  void getData(byte[] buf, int off)
  {
    System.arraycopy(block.bytes, offset + HEADER, buf, off, getLength());
  }

  void write(int pageOfRecord, int pageCount, int nextPage, byte[] data, int off, int len)
  {
    if (len > size - HEADER) throw new IllegalArgumentException("page overflow: " + len);
    putShort(0, pageOfRecord);
    putShort(2, pageCount);
    putInt(4, nextPage);
    putInt(8, len);
    System.arraycopy(data, off, block.bytes, offset + HEADER, len);
    block.dirty = true;
  }

  void clear()
  {
    java.util.Arrays.fill(block.bytes, offset, offset + size, (byte)0);
    putShort(0, -1);
    putInt(4, -1);
    block.dirty = true;
  }

  private int getShort(int at) { byte[] b = block.bytes; return (short)(((b[offset + at] & 0xff) << 8) | (b[offset + at + 1] & 0xff)); }
  private int getInt(int at) { return (getShort(at) << 16) | (getShort(at + 2) & 0xffff); }
  private void putShort(int at, int v) { block.bytes[offset + at] = (byte)(v >> 8); block.bytes[offset + at + 1] = (byte)v; }
  private void putInt(int at, int v) { putShort(at, v >> 16); putShort(at + 2, v); }

  static final int HEADER = 12;

  private final Block block;
  private final int offset;
  private final int size;
}
