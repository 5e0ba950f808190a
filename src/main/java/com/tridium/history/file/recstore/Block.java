package com.tridium.history.file.recstore;

/**
 * Fixed size block of a page; each block starts with a small header.
 */
abstract class Block 
{
  /**
   * The two header ints are the record's block count and this block's index within the record.
   */
  public static final int HEADER_SIZE = 8;  // for each block (blocks in record int, block within record int)

  public Block(int size)
  {
    this.size = size;  
    // A 64-byte block therefore carries 56 bytes of record data.
    this.capacity = size - HEADER_SIZE;  
  }

  public final int size;      // block size
  public final int capacity;  // block data size (size - HEADER_SIZE)
}

////////////////////////////////////////////////////////////////
// End Block
////////////////////////////////////////////////////////////////
