/*
 * Adds positioning, length control and flushing to `DataInput` and `DataOutput`, so history data
 * can be read and written at any position.
 */
package com.tridium.history.io;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public interface RandomAccess extends DataInput, DataOutput
{

  public long length()
    throws IOException;
  
  public void setLength(long newLength)
    throws IOException;

  public void seek(long position)
    throws IOException;
  
  public long pos()
    throws IOException;
    
  public void flush()
    throws IOException;
}
