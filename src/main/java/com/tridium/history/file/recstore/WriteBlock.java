package com.tridium.history.file.recstore;

import java.io.IOException;

/**
 * WriteBlock writes one block of a record into a page's buffer: the block
 * header (blocks in the record, index of this block in the record), then up
 * to capacity bytes of the record.  ReadBlock reads it back.
 */
class WriteBlock extends Block
{
  public WriteBlock(Page page, int size)
  {
    super(size);
    this.page = page;
  }

  /** Start writing the block at the page block index. */
  public void start(int pageBlock, int blocksInRec, int recBlock)
    throws IOException
  {
    int start = Page.HEADER_SIZE + pageBlock * size;
    if (start + size > page.buf.length) throw new IOException("Page full: block " + pageBlock);
    pos = start;
    end = start + size;
    writeInt(blocksInRec);
    writeInt(recBlock);
  }

  /** Write record bytes into the block. */
  public void write(byte[] b, int offset, int len)
    throws IOException
  {
    if (pos + len > end) throw new IOException("Block overflow: " + len + " > " + (end - pos));
    System.arraycopy(b, offset, page.buf, pos, len);
    pos += len;
  }

  private void writeInt(int i)
  {
    page.buf[pos++] = (byte)(i >>> 24);
    page.buf[pos++] = (byte)(i >>> 16);
    page.buf[pos++] = (byte)(i >>> 8);
    page.buf[pos++] = (byte)i;
  }

  private final Page page;
  private int pos;
  private int end;
}
