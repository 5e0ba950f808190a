package com.tridium.history.file.recstore;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import javax.baja.nre.util.ByteBuffer;

public class RecordStoreHeader
{
  public RecordStoreHeader()
  {
    // A fresh header starts dirty so the first write() always persists it.
    this.dirty = true;
  }

  public RecordStoreHeader(int blockSize, int pageBlocks)
  {
    this.blockSize  = blockSize;
    this.pageBlocks = pageBlocks;
    this.dirty      = true;
  }

  /**
   * Get the store block size (in bytes).
   */
  public int getBlockSize() { return blockSize; }

  /**
   * Get the number of blocks allocated per page.
   */
  public int getPageBlocks() { return pageBlocks; }

  /**
   * Get the header's size on disk.
   */
  public int getSize() { return HEADER_SIZE; }

  /**
   * Get the page offset for the first record.
   */
  public int getFirstPage() { return firstPage; }

  /**
   * Set the page offset for the first record.
   */
  public void setFirstPage(int first)
  {
    // Setting an unchanged value leaves the dirty flag alone, so write() can skip the disk.
    if (firstPage == first) return;
    this.firstPage = first;
    this.dirty = true;
  }

  /**
   * Get the page offset for the last record.
   */
  public int getLastPage() { return lastPage; }

  /**
   * Set the page offset for the last record.
   */
  public void setLastPage(int last)
  {
    if (lastPage == last) return;
    this.lastPage = last;
    this.dirty = true;
  }

  /**
   * Get the total record count.
   */
  public int getRecordCount() { return recordCount; }

  /**
   * Set the total record count.
   */
  public void setRecordCount(int count)
  {
    if (recordCount == count) return;
    this.recordCount = count;
    this.dirty = true;
  }

  /**
   * Increment the total record count.
   */
  public void incrementRecordCount() { recordCount++; this.dirty = true; }

  /**
   * Decrement the total record count.
   */
  public void decrementRecordCount() { recordCount--; this.dirty = true; }

  /**
   * Read in the header data from an input.
   */
  public void read(DataInput in)
    throws IOException
  {
    // The magic number must match before any other field is trusted; a mismatch rejects the whole
    // store rather than reading garbage sizes.
    int magic = in.readInt();
    if (magic != MAGIC)
    {
      throw new IOException("Invalid or corrupt record store.");
    }

    // skip the version
    in.readInt();
    // Fields are read in the same order write() emits them; reordering either side corrupts every
    // header.
    blockSize   = in.readInt();
    pageBlocks  = in.readInt();
    firstPage   = in.readInt();
    lastPage    = in.readInt();
    recordCount = in.readInt();
  }

  /**
   * Write the header data to an output.
   */
  public void write(DataOutput out)
    throws IOException
  {
    //Return immediately if the header is not dirty
    if(!dirty) return;

    // The buffer is reused across writes, so it must be reset or old bytes would precede the new
    // fields.
    buf.reset();
    buf.writeInt(MAGIC);
    buf.writeInt(1);
    buf.writeInt(blockSize);
    buf.writeInt(pageBlocks);
    buf.writeInt(firstPage);
    buf.writeInt(lastPage);
    buf.writeInt(recordCount);

    byte[] b = buf.getBytes();

    // Seven ints take 28 bytes, well under the 256-byte slot; the check guards against new fields
    // outgrowing it.
    if (b.length > HEADER_SIZE)
    {
      throw new IOException("Header overflow: " + b.length + " > " + HEADER_SIZE);
    }
    // Always writes the full 256 bytes so the first page starts at a fixed offset; the bytes past
    // the fields are padding.
    out.write(b, 0, HEADER_SIZE);
  }

  /**
   * Return true if 1 or more of the header properties have changed.
   */
  public boolean isDirty()
  {
    return this.dirty;
  }

  /**
   * String summary.
   */
  public String toString()
  {
    return "first=" + firstPage +
          ", last=" + lastPage +
          ", recordCount= " + recordCount;
  }

  //#########################################################################
  // Fields
  //#########################################################################

  private static int MAGIC = 182299393;
  private static int HEADER_SIZE = 256;

  private int blockSize;
  private int pageBlocks;
  /**
   * -1 marks that no page holds a record yet.
   */
  private int firstPage = -1;
  private int lastPage  = -1;
  private int recordCount = 0;

  private ByteBuffer buf = new ByteBuffer(HEADER_SIZE);

  //Whether or not the header has been modified
  private boolean dirty;
}
