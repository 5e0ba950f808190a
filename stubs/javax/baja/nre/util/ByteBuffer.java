// Stand-in for the framework's utilities (javax.baja.nre.util): a growable byte buffer.
package javax.baja.nre.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ByteBuffer extends ByteArrayOutputStream implements java.io.DataOutput, java.io.DataInput
{
  public ByteBuffer() {}

  /** A buffer holding the bytes, read from the start. */
  public ByteBuffer(byte[] bytes) { super(Math.max(bytes.length, 32)); write(bytes, 0, bytes.length); }

  /** The number of bytes held. */
  public int getLength() { return count; }

  /** The backing array (valid up to getLength()). */
  public byte[] getBytes() { return buf; }

  public synchronized void reset() { super.reset(); pos = 0; }

  /** The number of bytes writeUTF writes for the string (without the two length bytes). */
  public static int utfEncodedSize(String s)
  {
    int n = 0;
    for (int i = 0; i < s.length(); i++) n += utfEncodedSize(s.charAt(i));
    return n;
  }

  public static int utfEncodedSize(char c) { return (c >= 0x0001 && c <= 0x007f) ? 1 : (c > 0x07ff ? 3 : 2); }

  // DataOutput
  public void writeBoolean(boolean v) { write(v ? 1 : 0); }
  public void writeByte(int v) { write(v); }
  public void writeShort(int v) { write(v >> 8); write(v); }
  public void writeChar(int v) { writeShort(v); }
  public void writeInt(int v) { writeShort(v >> 16); writeShort(v); }
  public void writeLong(long v) { writeInt((int)(v >> 32)); writeInt((int)v); }
  public void writeFloat(float v) { writeInt(Float.floatToIntBits(v)); }
  public void writeDouble(double v) { writeLong(Double.doubleToLongBits(v)); }
  public void writeBytes(String s) { for (int i = 0; i < s.length(); i++) write(s.charAt(i)); }
  public void writeChars(String s) { for (int i = 0; i < s.length(); i++) writeChar(s.charAt(i)); }
  public void writeUTF(String s) throws IOException { new java.io.DataOutputStream(this).writeUTF(s); }

  // DataInput, reading from the start of the bytes held
  public int read() { return pos < count ? (buf[pos++] & 0xff) : -1; }
  private int next() throws IOException { int b = read(); if (b < 0) throw new java.io.EOFException(); return b; }
  public void readFully(byte[] b) throws IOException { readFully(b, 0, b.length); }
  public void readFully(byte[] b, int off, int len) throws IOException { for (int i = 0; i < len; i++) b[off + i] = (byte)next(); }
  public int skipBytes(int n) { int k = Math.min(n, count - pos); pos += k; return k; }
  public boolean readBoolean() throws IOException { return next() != 0; }
  public byte readByte() throws IOException { return (byte)next(); }
  public int readUnsignedByte() throws IOException { return next(); }
  public short readShort() throws IOException { return (short)((next() << 8) | next()); }
  public int readUnsignedShort() throws IOException { return (next() << 8) | next(); }
  public char readChar() throws IOException { return (char)readUnsignedShort(); }
  public int readInt() throws IOException { return (readUnsignedShort() << 16) | readUnsignedShort(); }
  public long readLong() throws IOException { return ((long)readInt() << 32) | (readInt() & 0xffffffffL); }
  public float readFloat() throws IOException { return Float.intBitsToFloat(readInt()); }
  public double readDouble() throws IOException { return Double.longBitsToDouble(readLong()); }
  public String readLine() { StringBuilder b = new StringBuilder(); for (int c; (c = read()) >= 0 && c != '\n'; ) b.append((char)c); return b.toString(); }
  public String readUTF() throws IOException { return java.io.DataInputStream.readUTF(this); }

  private int pos;

  /** The number of bytes not yet read. */
  public synchronized int available() { return count - pos; }

  /** Reads up to len bytes not yet read; -1 when none is left. */
  public synchronized int read(byte[] b, int off, int len)
  {
    if (pos >= count) return -1;
    int n = Math.min(len, count - pos);
    System.arraycopy(buf, pos, b, off, n);
    pos += n;
    return n;
  }

  /** Appends exactly len bytes read from the stream. */
  public void readFrom(InputStream in, int len) throws IOException
  {
    byte[] b = new byte[Math.min(len, 8192)];
    while (len > 0)
    {
      int n = in.read(b, 0, Math.min(len, b.length));
      if (n < 0) throw new java.io.EOFException();
      write(b, 0, n);
      len -= n;
    }
  }

  public ByteBuffer(int initialSize) { super(Math.max(initialSize, 32)); }

  /** Appends everything left on the stream. */
  public void readToEnd(InputStream in) throws IOException
  {
    byte[] b = new byte[4096];
    for (int n; (n = in.read(b)) > 0; ) write(b, 0, n);
  }

  /** A stream that appends to the buffer. */
  public java.io.OutputStream getOutputStream() { return this; }
}
