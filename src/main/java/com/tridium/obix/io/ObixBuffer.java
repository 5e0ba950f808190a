package com.tridium.obix.io;

import java.io.ByteArrayOutputStream;

/**
 * ObixBuffer extends ByteArrayOutputStream to expose the 
 * protected byte[] buffer. 
 */

public class ObixBuffer 
    extends ByteArrayOutputStream
{
  /**
   * Returns the internal array without copying; it may be longer than size(), so only the first
   * size() bytes are valid.
   */
  public byte[] getBytes() { return buf; }
}
