package com.tridium.history.file.recstore;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.PrintWriter;

import javax.baja.sys.BAbsTime;

/**
 * Initialize a page with a block size and the page block count.
 * Each page is made up of header and a series of blocks.
 * Page header is 12 bytes.  Block header is 8 bytes 
 * (blocks in record Int and block within record Int).
 */
public class Page 
{
  /**
   * Initialize a page with the RecordStore, the page index, 
   * the block size, and the page block count.
   * 
   * @param store the RecordStore.
   * @param index the page index, between 0 - page count.
   * @param blockSize size of a block.
   * @param pageBlocks how many blocks make up a page.
   */
  public Page(RecordStore store, int index, int blockSize, int pageBlocks)
  {
    this.store = store;
    this.index = index;
    this.buf = new byte[computePageSize(blockSize, pageBlocks)];
    // The header ints are written straight into the buffer so a new page is valid on disk before
    // any record is appended.
    writeInt(0, recordCount);
    writeInt(4, first);
    writeInt(8, free);
    this.writeBlock = new WriteBlock(this, blockSize);
  }

  /**
   * Return next page 
   * @return the next page
   * @exception IOException
   */
  public Page nextPage()
    throws IOException
  {
    // The last page has no successor, even when later indexes exist in the file.
    if(index == store.getHeader().getLastPage()) return null;

    int nextIndex = index+1;
    // Page indexes wrap around the file, so after the final index comes page 0.
    if(nextIndex==store.getPageCount()) nextIndex = 0;
    return store.readPage(nextIndex);
  }

  /**
   * Return previous page.
   * 
   * @return the previous page.
   * @exception IOException
   */
  public Page prevPage()
    throws IOException
  {
    if(index == store.getHeader().getFirstPage()) return null;

    int nextIndex = index-1;
    // Stepping back from page 0 wraps to the final page index.
    if(nextIndex==-1) nextIndex = store.getPageCount() - 1;
    return store.readPage(nextIndex);
  }

  /** 
   * Return the computed size.
   * 
   * @param blockSize size of a block.
   * @param pageBlocks how many blocks make up a page.
   */
   public static int computePageSize(int blockSize, int pageBlocks)
   {
     // Page size is the 12-byte page header plus all blocks; 64 blocks of 64 bytes give 4108
     // bytes.
     return HEADER_SIZE + pageBlocks * blockSize; 
   }

  /** 
   * Return the usable capacity which is the block size
   * minus the block header blocks.
   * 
   * @param blockSize size of a block.
   * @param pageBlocks how many blocks make up a page.
   */
   public static int computeCapacity(int blockSize, int pageBlocks)
   {
     int totalBlockSize = pageBlocks * blockSize; 
     int totalHeader = pageBlocks * Block.HEADER_SIZE;
     // For 64 blocks of 64 bytes this is 4096 - 512 = 3584 usable bytes.
     return totalBlockSize - totalHeader;
   }

  /**
   * Return number of bytes this page occupies.
   *
   * @return the size of the page.
   */
  public int getSize()
  { 
    return buf.length; 
  }

  /**
   * Return number of bytes in the page header.
   *
   * @return the size of the page header.
   */
  public int getHeaderSize()
  { 
    return HEADER_SIZE; 
  }

  /**
   * Return index of first record in the page.
   *
   * @return the index of the first record.
   */
  public int getFirst()
  {
    return first;
  }

  /**
   * Return index of next free slot.
   * 
   * @return index of next free slot.
   */
  public int getFree()
  {
    return free;
  }

  /**
   * Return number of records.
   * 
   * @return the record count.
   */
  public int getRecordCount()
  {
    return recordCount;
  }

  /**
   * If has no records then return true.
   * 
   * @return true if has no records.
   */
  public boolean isEmpty()
  {
    return recordCount == 0;
  }

  /**
   * Append a record.
   *
   * @param b the record to append
   * @exception IOException if encounter a problem writing the bytes.
   */
  public void appendRecord(byte[] b)
    throws IOException
  {
    appendRecord(b, 0, b.length);
  }

  /**
   * Append a record.
   *
   * @param b the record to append
   * @param offset the offset to write the record.
   * @param len the lenght of the record.
   * @exception IOException if encounter a problem writing to to the bytes.
   */
  public synchronized void appendRecord(byte[] b, int offset, int len)
    throws IOException
  {
    // split into blocks
    int blocks = len / writeBlock.capacity;
    // Block count is rounded up; 120 bytes with 56-byte capacity needs 3 blocks.
    if (blocks * writeBlock.capacity < len) blocks++;
    int blockIndex = 0;
    while(len != 0)
    {
      // split record into blocks
      int blockBytes = len > writeBlock.capacity ? writeBlock.capacity : len;

      // write a block
      writeBlock.start(free, blocks, blockIndex);
      dirty = true;
      writeBlock.write(b, offset, blockBytes);
      offset += blockBytes;
      len -= blockBytes;
      blockIndex++;
      free++;
    }

    // increment record count
    recordCount++;
    // first becomes 0 on the first append, since records are only added at free and trimming
    // resets an emptied page.
    if (first == -1) first = 0;
  }

  /** 
   * Update a record.
   *
   * @param startBlock the starting block.
   * @param b the record to be stored in the block.
   */
  public synchronized void updateRecord(int startBlock, byte[] b)
    throws IOException
  {
    updateRecord(startBlock, b, 0, b.length);
  }

  /**
   * Update a record.
   *
   * @param startBlock the starting block.
   * @param b the record to be stored in the block.
   * @param offset offset to write the record in the block.
   * @param len the length of the record.
   * @exception IOException when encounters a problem writing the record.
   */
  public synchronized void updateRecord(int startBlock, byte[] b, int offset, int len)
    throws IOException
  {
    // check if blocks are large enough
    int newBlocks = len / writeBlock.capacity;
    if (newBlocks * writeBlock.capacity < len) newBlocks++;
    if (readBlock == null) readBlock = new ReadBlock(store.getBlockSize());
    readBlock.init(this, startBlock);
    int oldBlocks = readBlock.getBlocksInRec();
    // An update may fit in the same or fewer blocks but never more, since the next record's blocks
    // follow directly.
    if (newBlocks > oldBlocks) throw new IOException("Modified record requires more blocks than the original.");

    // write the record over the existing blocks
    int blockIndex = 0;
    while(len != 0)
    {
      // split record into blocks
      int blockBytes = len > writeBlock.capacity ? writeBlock.capacity : len;

      // write a block
      writeBlock.start(startBlock, newBlocks, blockIndex);
      dirty = true;
      writeBlock.write(b, offset, blockBytes);
      offset += blockBytes;
      len -= blockBytes;
      blockIndex++;
      startBlock++;
    }
  }

  /**
   * Clear the first record from the page.
   * 
   * @return true if able to clear, otherwise false if there are no records to clear.
   */
  public synchronized boolean trimFromStart() throws IOException
  {
    if (recordCount == 0) return false;

    // get range of blocks
    if (readBlock == null) readBlock = new ReadBlock(store.getBlockSize());
    // Trimming reads the first record's header to know how many blocks to zero.
    readBlock.init(this, first);
    int blocksInRec = readBlock.getBlocksInRec();

    // zero out the blocks
    for(int i=first; i<first+blocksInRec; ++i)
    {
      clearBlock(i);
    }

    // adjust header
    first += blocksInRec;
    recordCount--;
    // When the last record goes, first and free reset so the page is refilled from block 0.
    if (recordCount == 0) { first = -1; free = 0; }

    return true;
  }

  /**
   * Clear the page
   * @return the count of records cleared.
   */
  public synchronized int clear()
  {      
    int count = recordCount;

    // zero the buffer
    int len = buf.length;
    for(int i=0;i<len;++i)  buf[i] = 0;

    // reset values 
    first = -1;
    free = 0;
    recordCount = 0;

    dirty = true;
    return count;
  }

  /**
   * Return true if there is capacity to store the passed in record size.
   * @param bytes
   * @return true if capacity to store this record; otherwise false.
   */
  public synchronized boolean hasFree(int bytes)
  {
    int blockSize = store.getBlockSize();
    // Block count is recovered from the buffer length, so free is compared in blocks and converted
    // to data bytes.
    int pageBlocks = (buf.length - HEADER_SIZE) / blockSize;
    int freeBlocks = pageBlocks - free;
    int freeBytes = freeBlocks * (blockSize - Block.HEADER_SIZE);
    return freeBytes >= bytes;
  }

  /**
   * Clear a block and fill it with zeros.
   * 
   * @param blockInPage
   */
  private void clearBlock(int blockInPage)
  {
    int blockSize = store.getBlockSize();
    int start = HEADER_SIZE + blockInPage * blockSize;
    
    for(int i=0; i<blockSize; ++i) buf[start + i] = 0;

    dirty = true;
  }

  /**
   * Return true when the page is dirty.
   *
   * @return if the page is dirty.
   */
  public synchronized boolean isDirty()
  {
    return dirty;
  }

  ///////////////////////////////////////////////////////////////
  // IO
  ///////////////////////////////////////////////////////////////

  /**
   * Read from a Page.
   *
   * @param dataIn the source to read.
   * @exception IOException if encounter a problem reading with the DataInput.
   */
  public synchronized void read(DataInput dataIn)
    throws IOException
  {
    // Exactly one page of bytes is read, and the header fields are refreshed from it.
    dataIn.readFully(buf);
    recordCount = readInt(0);
    first       = readInt(4);
    free        = readInt(8);
    dirty       = false;
  }

  /**
   * Write to a Page.
   * 
   * @param dataOut the destination to write to.
   * @exception IOException if encounter a problem writing to the DataOutput.
   */
  public synchronized void write(DataOutput dataOut)
    throws IOException
  {
    // Header fields are copied into the buffer before it is written so the stored page reflects
    // current counts.
    writeInt(0, recordCount);
    writeInt(4, first);
    writeInt(8, free);

    dataOut.write(buf, 0, buf.length);
    dirty = false;
  }

  private int readInt(int offset)
    throws IOException
  {
   // Big-endian ints, matching writeInt and DataInput.
   return  ((buf[offset++] & 0xff) << 24) +
           ((buf[offset++] & 0xff) << 16) +
           ((buf[offset++] & 0xff) << 8) +
            (buf[offset++] & 0xff);
  }

  private void writeInt(int offset, int i)
  {
   buf[offset++] = (byte)((i >>> 24) & 0xff);
   buf[offset++] = (byte)((i >>> 16) & 0xff);
   buf[offset++] = (byte)((i >>> 8)  & 0xff);
   buf[offset++] = (byte)(i & 0xff);
   dirty = true;
  }

  ///////////////////////////////////////////////////////////////////////
  // Debug
  ///////////////////////////////////////////////////////////////////////  

  public String toString()
  {
    return "Page(" + index + "): records=" + recordCount + ", first=" + first + ", free=" + free + ", dirty=" + dirty;
  }

  public void dump(PrintWriter w)
    throws IOException
  {
    w.println("--- Page: " + index);
    w.println("recordCount: " + recordCount);
    w.println("first      : " + first);
    w.println("free       : " + free);
    w.println("dirty      : " + dirty);
    w.println("blocks:");
    ReadBlock r = new ReadBlock(store.getBlockSize());
    // Only blocks between first and free are listed; blocks with record index 0 start a record and
    // carry its timestamp.
    for (int i=first; i>=0 && i< free;++i)
    {
      r.init(this, i);
      w.print(i + ") " + r.getBlocksInRec() + ":" +  r.getRecBlock());
      if (r.getRecBlock() == 0)
        w.println(" t=" + BAbsTime.DEFAULT.decode48(r)); 
      else 
        w.println();
    }
  }

//////////////////////////////////////////////////////////////////
// Attributes
//////////////////////////////////////////////////////////////////
  public static final int HEADER_SIZE = 12;  // page header (recordCount, first, free)

  public final RecordStore store;   // parent file
  public final int index;           // page index 0-n in page array

  private int recordCount = 0;      // number of records
  private int first = -1;           // page block index of first record
  private int free = 0;             // next page block index to free
  byte[] buf;                    // data buffer (includes header)
  boolean dirty = false;            // dirty flag

  private WriteBlock writeBlock;    // write block reuse
  private ReadBlock readBlock;      // read block reuse  
}

////////////////////////////////////////////////////////////////
// End Page
////////////////////////////////////////////////////////////////
