/*
 * Writes the stream format that `HistoryInput` reads. The header (UTF type spec plus subclass
 * header) is written just before the first object. Each object follows a true flag and is closed
 * by two marker bytes. `close` ends the stream with a false flag.
 */
package com.tridium.history.io;

import java.io.DataOutput;
import java.io.IOException;
import java.io.OutputStream;

import javax.baja.sys.BObject;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Type;

public abstract class HistoryOutput
{

  public HistoryOutput(DataOutput out)
  {
    // With no type given, the header type comes from the first written object.
    this(null, out);
  }

  public HistoryOutput(Type objType, DataOutput out)
  {
    this.objType = objType;
    this.out = out;
  }

  public void close()
  {
    try
    {
      // With no objects written and no type, `writeHeader` throws; the catch swallows it, so
      // nothing is written.
      if (!headerWritten) writeHeader(objType);
      out.writeBoolean(false);
      flush();
    }
    catch(Exception e) { }
  }

  /////////////////////////////////////////////////////////////
  // Operations
  /////////////////////////////////////////////////////////////

  /**
   * Write the specified object to the stream.
   */
  public final void write(BObject o)
    throws IOException
  {
    // The first object's type fixes the header type; later objects are not checked against it.
    if (!headerWritten) writeHeader(o.getType());
    out.writeBoolean(true); // write 'there-is-data-following' flag
    doWrite(out, o);
    // These must match `HistoryInput`'s marker values, or reading fails as corrupt.
    out.writeByte(MARKER1);
    out.writeByte(MARKER2);
  }

  private void writeHeader(Type objType)
    throws IOException
  {
    if (headerWritten) return;
    // Assigned before the null check, so a rejected null is still stored.
    this.objType                          = objType;
    if (objType == null) throw new BajaRuntimeException("Object type required.");

    String typeName = objType.getTypeSpec().encodeToString();
    out.writeUTF(typeName);
    doWriteHeader(out);
    headerWritten = true;
  }

  // Default implementation empty so most objects do not need to override this
  protected void doWriteHeader(DataOutput out) throws IOException { }

  protected abstract void doWrite(DataOutput out, BObject o) throws IOException;

  public void flush() throws IOException
  {
    // Only a stream is flushed; other `DataOutput` targets are left as they are.
    if (out instanceof OutputStream) ((OutputStream)out).flush();
  }

  /////////////////////////////////////////////////////////////
  // Attributes
  /////////////////////////////////////////////////////////////

  public static final int MARKER1 = 96;
  public static final int MARKER2 = 13;//0x0d

  private boolean headerWritten = false;
  private Type objType;
  private DataOutput out;

}
