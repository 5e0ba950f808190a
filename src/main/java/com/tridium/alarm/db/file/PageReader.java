/*
 * Collects a record's bytes by following its page chain through the store into one buffer, then
 * answers DataInput reads from that buffer. The indexes of the pages it used are kept in chain
 * order, so callers can find the record's pages by position.
 */
package com.tridium.alarm.db.file;

import java.io.ByteArrayInputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the bytes of one record from its chain of pages. The chain ends at the record's last page
 * or at a page that does not continue the record.
 */
class PageReader
  implements DataInput
{
  PageReader(AlarmStore store, int pageIndex)
    throws IOException
  {
    this.store = store;
    init(pageIndex);
  }

  /**
   * Can be called again to reuse the reader: it clears the page list and replaces the stream.
   */
  void init(int pageIndex)
    throws IOException
  {
    pageIndexes.clear();
    byte[] buf = new byte[0];
    int len = 0;
    // The loop ends at a next page of -1 or after MAX_PAGES pages, so no chain is followed more
    // than 32768 steps.
    for (int i = pageIndex, n = 0; i != -1 && n < MAX_PAGES; n++)
    {
      Page p = store.readPage(i);
      // A page whose number within the record is not n, or whose length is negative, ends the
      // chain before its bytes are taken, so a free page (number -1) is never read as data.
      if (p.getPageOfRecord() != n || p.getLength() < 0) break;
      // Grows by doubling or to the exact need: an empty buffer and a 500 byte page give 500, a
      // second 500 byte page gives 1000.
      if (buf.length < len + p.getLength()) buf = java.util.Arrays.copyOf(buf, Math.max(buf.length * 2, len + p.getLength()));
      p.getData(buf, len);
      len += p.getLength();
      pageIndexes.add(i);
      if (n == p.getPageCount() - 1) break;
      i = p.getNextPage();
    }
    in = new DataInputStream(new ByteArrayInputStream(buf, 0, len));
  }

  /** The number of pages read for the record. */
  int getPageCount() { return pageIndexes.size(); }

  /** The index of the record's i-th page. */
  int getPageIndex(int i) { return pageIndexes.get(i); }

  /**
   * Reads past the record's end throw EOFException from the underlying DataInputStream.
   */
  public void readFully(byte[] b) throws IOException { in.readFully(b); }
  public void readFully(byte[] b, int off, int len) throws IOException { in.readFully(b, off, len); }
  public int skipBytes(int n) throws IOException { return in.skipBytes(n); }
  public boolean readBoolean() throws IOException { return in.readBoolean(); }
  public byte readByte() throws IOException { return in.readByte(); }
  public int readUnsignedByte() throws IOException { return in.readUnsignedByte(); }
  public short readShort() throws IOException { return in.readShort(); }
  public int readUnsignedShort() throws IOException { return in.readUnsignedShort(); }
  public char readChar() throws IOException { return in.readChar(); }
  public int readInt() throws IOException { return in.readInt(); }
  public long readLong() throws IOException { return in.readLong(); }
  public float readFloat() throws IOException { return in.readFloat(); }
  public double readDouble() throws IOException { return in.readDouble(); }
  @SuppressWarnings("deprecation")
  public String readLine() throws IOException { return in.readLine(); }
  public String readUTF() throws IOException { return in.readUTF(); }

  private static final int MAX_PAGES = 1 << 15;

  private final AlarmStore store;
  private final List<Integer> pageIndexes = new ArrayList<>();
  private DataInputStream in;
}
