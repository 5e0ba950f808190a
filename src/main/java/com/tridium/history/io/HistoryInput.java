/*
 * Reads a stream made of a header and a series of objects. The header is a UTF type spec plus any
 * subclass header. Each entry is a true flag, the object body from `doRead`, and two marker bytes;
 * a false flag ends the stream. The header is read lazily on the first `getObjectType` or `read`
 * call.
 */
package com.tridium.history.io;

import java.io.DataInput;
import java.io.IOException;
import java.io.InputStream;

import javax.baja.sys.BObject;
import javax.baja.sys.Type;
import javax.baja.util.BTypeSpec;

public abstract class HistoryInput
{

  public HistoryInput(DataInput in)
  {
    this.in = in;
  }

  public Type getObjectType()
    throws IOException
  { 
    if (!headerRead) readHeader();
    return type;
  }

  public void close()
  {
    // Only an `InputStream` is closed, and errors from closing are ignored; other `DataInput`
    // sources stay open.
    if (in instanceof InputStream)
    {
      try
      {
        ((InputStream)in).close();
      }
      catch(Exception e) { }
    }
  }

  public final BObject read()
    throws IOException
  {
    if (!headerRead) readHeader();
    // A false flag marks the end of the stream, so `read` returns null.
    if (in.readBoolean())
    {
      BObject o = doRead(in);
      // The markers after each object detect a subclass that read too few or too many bytes.
      if (in.readByte() != MARKER1) corrupt();
      if (in.readByte() != MARKER2) corrupt();
      return o;
    }
    else
    {
      return null;
    }
  }

  /////////////////////////////////////////////////////////////
  // Implementation
  /////////////////////////////////////////////////////////////

  private void readHeader()
    throws IOException
  {
    if (headerRead) return;

    String specTxt            = in.readUTF();
    BTypeSpec typeSpec        = (BTypeSpec)BTypeSpec.DEFAULT.decodeFromString(specTxt);
    type = typeSpec.getResolvedType();
    doReadHeader(in);
    headerRead = true;
  }

  protected void doReadHeader(DataInput in) throws IOException { }

  protected abstract BObject doRead(DataInput in)
    throws IOException;

  private void corrupt()
    throws IOException
  {
    // Closes the source if it is a stream, then always throws.
    if (in instanceof InputStream)
    {
      try { ((InputStream)in).close(); } catch(Exception e) { }
    }
    throw new IOException("Stream corrupted.");
  }

  /////////////////////////////////////////////////////////////
  // Attributes
  /////////////////////////////////////////////////////////////

  public static final int MARKER1 = 96;
  public static final int MARKER2 = 13;//0x0d

  /**
   * Ensures the header is consumed exactly once, before the first object.
   */
  private boolean headerRead = false;
  private Type type;
  private DataInput in;
}
