package com.tridium.history.file.recstore;

import java.io.DataInput;
import java.io.EOFException;
import java.io.IOException;
import java.io.UTFDataFormatException;

/**
 * ReadBlock is used to access the records from a Page via 
 * a DataInput interface. 
 *
 */
public class ReadBlock extends Block implements DataInput
{
  public ReadBlock(int size)
  {
    super(size);
  }

  /**
   * Initializes this ReadBlock for a particular Page and block
   * within the page.
   * 
   * @param page  the current Page
   * @param pageBlock the page block index from 0 - n
   * @exception IOException
   */
  public void init(Page page, int pageBlock)
    throws IOException
  {
    this.page = page;
    this.pageBlock = pageBlock;
    // Block positions skip the 12-byte page header; block 2 of 64 bytes starts at 140.
    start = Page.HEADER_SIZE + pageBlock * size;
    // A block past the page end raises EOFException, which nextBlock treats as the end of the
    // page.
    if (start >= page.buf.length) throw new EOFException();
    pos   = start;
    // The header ints are read through this reader, so pos ends just past the header at the data.
    blocksInRec = readInt();
    recBlock    = readInt();
  }

  /**
   * Return current page.
   * 
   * @return current page.
   */
  public Page getPage()
    { return page; }

  /**
   * Initialize with the next block of the current 
   * record or the first block of the next record.
   * @return true if there was a next block, otherwise false.
   */
  public boolean nextBlock()
    throws IOException
  {
    try
    {
      init(page, pageBlock+1);
      return true;
    }
    catch(EOFException e)
    {
      return false;
    }
    catch(Exception e)
    {
      e.printStackTrace();
      return false;
    }
  }

  /**
   * Return how many blocks are used by this record.
   * 
   * @return the number of blocks used by this record.
   */
  public int getBlocksInRec()
    { return blocksInRec; }

  /**
   * Returns the index of this block within its record.
   *
   * @return the record block index.
   */
  public int getRecBlock()
    { return recBlock; }

  /**
   * Return current page block.
   * 
   * @return the current page block.
   */
  public int getPageBlock()
    { return pageBlock; }

  ///////////////////////////////////////////////////////////////
  // DataInput
  ///////////////////////////////////////////////////////////////

  /**
   * Read a byte of data from this block.
   * 
   * @return the next byte of data.
   * @exception IOException if encounter a problem reading the bytes,
   * or EOFException if the end of the record has been reached.
   */
  public int read()
    throws IOException
  {
    // manage EOF
    if (pos == start + size)
    {
      // At the end of a block the read continues in the next page block only while the record has
      // more blocks.
      if (recBlock+1 == blocksInRec) throw new EOFException();
      init(page, pageBlock+1);
    }
   
    try
    {
     return page.buf[pos++] & 0xff;
    }
    catch(ArrayIndexOutOfBoundsException e)
    {
      System.out.println("pos = " + pos + ", start+size = " + (start+size));
      throw e;
    }
  }  

  /**
   * Read some bytes from this block.
   * 
   * @param b the buffer to read the bytes.
   * @return the total number of bytes read into the buffer, or -1 
   * if there is no more data because the end of the block has been reached.
   * @exception IOException if encounter a problem reading the bytes.
   */
  public int read(byte[] b)
    throws IOException
    { return read(b, 0, b.length); }

  /**
   * Read a subset of the bytes from this block.
   *
   * @param b the byte array buffer to read the bytes from the block.
   * @param offset the index to the start of the block where the reading starts.
   * @param len the number of bytes to read.
   * @return the total number of bytes read into the buffer, or -1 if there is 
   * no more data because the end of the block has been reached.
   * @exception IOException if encouners a problem reading the bytes.
   */
  public int read(byte[] b, int offset, int len)
    throws IOException
  {
    // common case
    if (len == 0) return 0;

    // read across blocks
    int total = 0;
    int remainder = len;
    while(remainder != 0)
    {
      // start + size - pos is what remains in this block; zero means the block is used up.
      int thisRead = Math.min(remainder, start + size - pos);

      // if no more data
      if (thisRead == 0)
      {
        // if at last block, return total or EOF
        if(recBlock+1 == blocksInRec) return total == 0 ? -1: total;

        // read the next block
        init(page, pageBlock+1);
        // The next block's header has already been consumed by init, so this reads only data
        // bytes.
        thisRead = Math.min(remainder, start + size - pos);
      }

      // read as much as we can and loop around for more
      System.arraycopy(page.buf, pos, b, offset, thisRead);
      remainder -= thisRead;
      pos += thisRead;
      offset += thisRead;
      total += thisRead;
    }

    return total;
  }

  /**
   * Read bytes fully from this block.
   * 
   * @param b the buffer to read the bytes.
   * @exception IOException if encounter a problem reading the stream.
   */
  public void readFully(byte[] b)
    throws IOException
    { readFully(b, 0, b.length); }

  /**
   * Read a specified number of bytes fully from this 
   * block starting at a specified offset.
   * 
   * @param b the buffer to read the bytes.
   * @param offset the index to the start of the block where the reading starts.
   * @param len the number of bytes to read.
   * @exception IOException if encounter a problem reading the bytes, such as 
   * reaching the end of the stream before reading all the bytes.
   */
  public void readFully(byte[] b, int offset, int len)
    throws IOException
  {
    int bytes = read(b, offset, len);

    // A short read means the record ended first.
    if (bytes != len)
    {
      throw new EOFException();
    }
  }

  /**
   * Skips over and discards n bytes of data from the input stream.
   * 
   * @param n the number of bytes to be skipped.
   * @return the actual number of bytes skipped.
   * @exception IOException if encounter a problem reading.
   */
  public int skipBytes(int n)
    throws IOException
  {
    // Skipping continues into the next blocks of the record; passing the record end throws
    // EOFException.
    int remainder = n;
    while (remainder > 0)
    {
      int thisSkip = Math.min(remainder, start + size - pos);
      if (thisSkip == 0)
      {
        if (recBlock+1 == blocksInRec) throw new EOFException();
        init(page, pageBlock+1);
        continue;
      }
      pos += thisSkip;
      remainder -= thisSkip;
    }
    return n;
  }

  public boolean readBoolean() throws IOException { return read() != 0; }
  public byte readByte() throws IOException { return (byte)read(); }
  public int readUnsignedByte() throws IOException { return read(); }
  public short readShort() throws IOException { return (short)((read() << 8) + read()); }
  public int readUnsignedShort() throws IOException { return (read() << 8) + read(); }
  public char readChar() throws IOException { return (char)((read() << 8) + read()); }
  public int readInt() throws IOException { return (read() << 24) + (read() << 16) + (read() << 8) + (read() << 0); }
  public long readLong() throws IOException { return ((long)readInt() << 32) + (readInt() & 0xFFFFFFFFL); }
  public float readFloat() throws IOException { return Float.intBitsToFloat(readInt()); }
  public double readDouble() throws IOException { return Double.longBitsToDouble(readLong()); }
  public String readLine() throws IOException { throw new UnsupportedOperationException(); }

  public String readUTF() throws IOException
  {
    // This follows the modified UTF-8 format of DataInput: a two-byte length, then one- to
    // three-byte characters.
    int utflen = readUnsignedShort();
    StringBuffer str = new StringBuffer(utflen);
    int count = 0;
    int c;
    while (count < utflen)
    {
      c = this.read();
      switch (c >> 4)
      {
        case 0: case 1: case 2: case 3: case 4: case 5: case 6: case 7:
          count++;
          str.append((char)c);
          break;
        case 12: case 13:
          count += 2;
          if (count > utflen) throw new UTFDataFormatException();
          int c2 = this.read();
          if ((c2 & 0xC0) != 0x80) throw new UTFDataFormatException();
          str.append((char)(((c & 0x1F) << 6) | (c2 & 0x3F)));
          break;
        case 14:
          count += 3;
          if (count > utflen) throw new UTFDataFormatException();
          c2 = this.read();
          int c3 = this.read();
          if (((c2 & 0xC0) != 0x80) || ((c3 & 0xC0) != 0x80)) throw new UTFDataFormatException();
          str.append((char)(((c & 0x0F) << 12) | ((c2 & 0x3F) << 6) | ((c3 & 0x3F) << 0)));
          break;
        default:
          throw new UTFDataFormatException();
      }
    }
    return new String(str);
  }

  ///////////////////////////////////////////////////////////////
  // Attributes
  ///////////////////////////////////////////////////////////////

  private Page page;         // current page
  private int pageBlock;     // current page block index of current buffer
  private int blocksInRec;   // records blocks being traversed
  private int recBlock;      // current block within the records
  private int start;         // block start position current page
  private int pos;           // input position                           
}
