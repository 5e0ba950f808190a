package com.tridium.history.file.recstore;

import java.io.IOException;

import javax.baja.sys.BAbsTime;

/**
 * This is used to traverse the data by first setting 
 * the block of the page. Once is set then it keeps 
 * a reference to the page or reuses it.
 * 
 */
public class RecordSpec
{
  /**
   * Passing in a RecordStore.
   * 
   * @param store the RecordStore.
   */
  public RecordSpec(RecordStore store)
  {
    this.store = store;
  }

  /**
   * Set the page and block to this RecordSpec.
   * 
   * @param store the RecordStore.
   * @param page the page.
   * @param block the block index.
   * @exception IOException If encounter a problem.
   */
  public RecordSpec(RecordStore store, Page page, int block)
    throws IOException
  {
    this.store = store;
    set(page, block);
  }

  /**
   * Set the Page and block to this RecordSpec, returns 
   * true if the page or block is different.
   * 
   * @param page the page.
   * @param block the block index.
   * @return true if the page or block is different.
   * @exception IOException If encounter a problem.
   */
  public boolean set(Page page, int block)
    throws IOException
  {
    // set persistent values
    boolean changed = false;
    // changed compares the block given to the last one passed in, not the adjusted start block.
    if (this.page != page) changed = true;
    this.page = page;
    if (block != lastSetBlock) changed = true;
    this.block = block;
    this.lastSetBlock = block;
    
    // get timestamp
    if (page != null)
    {
      if (reader == null) reader = new ReadBlock(store.getBlockSize());
      reader.init(page, block);
      // A block that is not first in its record is moved back to the record's start, where the
      // timestamp is stored.
      if (reader.getRecBlock() != 0)
      {
        // move back to the first block of the record
        this.block -= reader.getRecBlock();
        reader.init(page, this.block);
      }
      blocksInRec = reader.getBlocksInRec();
      // The timestamp is the first 48-bit value in the record, read right after the first block's
      // header.
      tstamp = (BAbsTime)BAbsTime.DEFAULT.decode48(reader);
      return changed;      
    }
    else
    {
      // A null page clears the timestamp, and block keeps the value given.
      tstamp = null;
      return changed;
    }
  }

  /**
   * Return current timestamp.
   * 
   * @return current timestamp.
   * @exception IOException
   */
  public BAbsTime getTimestamp()
    throws IOException
  {
    return tstamp;
  }

  /**
   * Return the number of blocks for this record.
   * 
   * @return the number of blocks for this record.
   */
  public int getBlocksInRec()
  {
    return blocksInRec;
  }

  /**
   * Copy the other object's page, block, tstamp, and blocksInRec.
   * 
   * @param other the other's RecordSpec to copy from.
   */
  public void copyFrom(RecordSpec other)
  {
    // store and lastSetBlock are not copied, so a later set on this spec still compares against
    // its own last block.
    page = other.page;
    block = other.block;
    tstamp = other.tstamp;
    blocksInRec = other.blocksInRec;
  }

  /**
   * Compares the RecordSpec's store, page, and block.
   * 
   * @return true if it is the same store, page, and block.
   */
  public boolean equals(Object o)
  {
    // The cast throws ClassCastException for other types, and page and store are compared by
    // reference.
    RecordSpec r = (RecordSpec)o;
    return store == r.store && page == r.page && block == r.block;
  }

  /**
   * Return's the page, block, and toString of its timestamp.
   * 
   * @return the page, block, and toString of its timestamp.
   */
  public String toString()
  {
    try
    {
      return "page=" + (page == null ? "null" : "" + page.index) + ", block=" + block + ", ts=" + getTimestamp();
    }
    catch(Exception e)
    {
      return "page=" + (page == null ? "null" : "" + page.index) + ", block=" + block + ", ts=" + e.toString();
    }
  }  

  ///////////////////////////////////////////////////////////////
  // Attributes
  ///////////////////////////////////////////////////////////////
  public final RecordStore store;      // parent store
  public Page page;                    // page
  
  private int lastSetBlock = -1;       // block last passed to set
  public int block = -1;               // block index
  private ReadBlock reader;            // read block
  private int blocksInRec;             // blocks in this record
  private BAbsTime tstamp;             // timestamp of this record
}
