/*
 * Presents a `RandomAccessFile` as a `RandomAccess`, shifting every absolute position by a fixed
 * offset so the region starting at that offset looks like a file starting at zero. Only `seek`,
 * `pos`, `length` and `setLength` apply the offset. Reads, writes and `skipBytes` act at the
 * current pointer, so they need no adjustment. Constructors that open the file themselves also
 * close it in `close`. Wrapping an existing `RandomAccessFile` leaves closing to the caller.
 */
package com.tridium.history.io;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.RandomAccessFile;

public class FileRandomAccess implements RandomAccess
{

  /**
   * Opens the file with offset zero, so positions match the real file.
   */
  public FileRandomAccess(File file, String mode)
    throws IOException
  {
    this(file, mode, 0L);
  }
  
  public FileRandomAccess(File file, String mode, long offset)
    throws IOException
  {
    this(new RandomAccessFile(file, mode), offset);

    // Set after the delegated constructor, because that constructor marks the wrapper as not
    // closeable.
    closeable = true;
  }

  public FileRandomAccess(String file, String mode)
    throws IOException
  {
    this(file, mode, 0L);
  }
  
  public FileRandomAccess(String file, String mode, long offset)
    throws IOException
  {
    this( new RandomAccessFile(file, mode), offset);

    // Set after delegation for the same reason: this instance opened the file and so owns it.
    closeable = true;
  }

  /**
   * The caller keeps ownership of `file`, and `close` leaves it open.
   */
  public FileRandomAccess(RandomAccessFile file, long offset)
  {
    io = file;
    this.offset = offset;
    closeable = false;
  }

  public void close() throws IOException
  {
    // A wrapper around a caller-supplied file does nothing here.
    if (closeable) io.close();
  }
  
  public void seek(long pos) throws IOException
  { 
    // With offset 16, `seek(0)` places the real pointer at byte 16.
    io.seek(pos+offset);
  }

  public long pos() throws IOException
  { 
    // With offset 16 and the real pointer at 20, this returns 4. A pointer before the offset gives
    // a negative value.
    return io.getFilePointer() - offset;
  }

  public long length() throws IOException
  { 
    // A 100-byte file with offset 16 reports a length of 84.
    return io.length() - offset;
  }

  public void setLength(long newLength) throws IOException
  {
    // With offset 16, `setLength(84)` makes the real file 100 bytes long.
    io.setLength(newLength + offset);
  }

  public void flush() throws IOException
  {
    // Syncing the descriptor forces written bytes to the storage device, not just to the operating
    // system.
    io.getFD().sync();
  }

  public FileDescriptor getFD() throws IOException {
    return io.getFD();
  }

  public int read() throws IOException {
    return io.read();
  }

  public int read(byte[] b) throws IOException {
    return io.read(b);
  }

  /**
   * Here `offset` indexes into the array `b`, not into the file.
   */
  public int read(byte[] b, int offset, int len) throws IOException
  {
    return io.read(b, offset, len);
  }

  public boolean readBoolean() throws IOException {
    return io.readBoolean();
  }

  public byte readByte() throws IOException
  {
    return io.readByte();
  }

  public char readChar() throws IOException
  {
    return io.readChar();
  }

  public double readDouble() throws IOException {
    return io.readDouble();
  }

  public float readFloat() throws IOException
  {
    return io.readFloat();
  }

  public void readFully(byte[] b) throws IOException
  {
    io.readFully(b);
  }

  public void readFully(byte[] b, int offset, int len) throws IOException
  {
    io.readFully(b, offset, len);
  }

  public int readInt() throws IOException
  {
    return io.readInt();
  }

  public String readLine() throws IOException
  {
    return io.readLine();
  }

  public long readLong() throws IOException {
    return io.readLong();
  }

  public short readShort() throws IOException
  {
    return io.readShort();
  }

  public int readUnsignedByte() throws IOException
  {
    return io.readUnsignedByte();
  }

  public int readUnsignedShort() throws IOException {
    return io.readUnsignedShort();
  }

  public String readUTF() throws IOException {
    return io.readUTF();
  }

  /**
   * Skips relative to the current pointer, so the region offset plays no part.
   */
  public int skipBytes(int n) throws IOException {
    return io.skipBytes(n);
  }

  public void write(int b) throws IOException {
    io.write(b);
  }

  public void write(byte[] b) throws IOException {
    io.write(b);
  }

  public void write(byte[] b, int offset, int len) throws IOException {
    io.write(b, offset, len);
  }

  public void writeBoolean(boolean b) throws IOException {
    io.writeBoolean(b);
  }

  public void writeByte(int b) throws IOException
  {
    io.writeByte(b);
  }

  public void writeBytes(String s) throws IOException
  {
    io.writeBytes(s);
  }

  public void writeChar(int c) throws IOException
  {
    io.writeChar(c);
  }

  public void writeChars(String s) throws IOException
  {
    io.writeChars(s);
  }

  public void writeDouble(double d) throws IOException {
    io.writeDouble(d);
  }

  public void writeFloat(float f) throws IOException
  {
    io.writeFloat(f);
  }

  public void writeInt(int i) throws IOException
  {
    io.writeInt(i);
  }

  public void writeLong(long l) throws IOException {
    io.writeLong(l);
  }

  public void writeShort(int i) throws IOException
  {
    io.writeShort(i);
  }

  public void writeUTF(String s) throws IOException
  {
    io.writeUTF(s);
  }

///////////////////////////////////////////////////////////////
// Attributes
///////////////////////////////////////////////////////////////

  private RandomAccessFile io;
  /**
   * Number of leading file bytes hidden from callers; the logical position 0 maps to this byte.
   */
  private long offset;
  /**
   * True only when a constructor opened the file itself.
   */
  private boolean closeable;
}
