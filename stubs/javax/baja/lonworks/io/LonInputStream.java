// Stand-in for the LonWorks driver framework's input stream: big-endian reads of a LON message; bit fields are read from the bytes after a mark (javax.baja.lonworks.io).
package javax.baja.lonworks.io;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.nio.charset.StandardCharsets;

import javax.baja.lonworks.LonException;

public class LonInputStream extends ByteArrayInputStream
{
  public LonInputStream(byte[] b) { super(b); }
  public LonInputStream(byte[] b, int offset, int length) { super(b, offset, length); }

  public int position() { return pos; }

  private int next() throws LonException
  {
    if (pos >= count) throw new LonException("end of message");
    return buf[pos++] & 0xff;
  }

  public int readUnsigned8() throws LonException { return next(); }
  public int readUnsigned16() throws LonException { return (next() << 8) | next(); }
  public long readUnsigned32() throws LonException { return ((long)readUnsigned16() << 16) | readUnsigned16(); }
  public int readSigned32() throws LonException { return (int)readUnsigned32(); }

  public byte[] readByteArray(int len) throws LonException
  {
    if (len < 0 || pos + len > count) throw new LonException("end of message");
    byte[] b = new byte[len];
    System.arraycopy(buf, pos, b, 0, len);
    pos += len;
    return b;
  }

  /** A text of len bytes, up to its first 0. */
  public String readCharArray(int len) throws LonException
  {
    byte[] b = readByteArray(len);
    int n = 0;
    while (n < b.length && b[n] != 0) n++;
    return new String(b, 0, n, StandardCharsets.ISO_8859_1);
  }

  public void readFully(byte[] b, int off, int len) throws EOFException
  {
    if (pos + len > count) throw new EOFException();
    System.arraycopy(buf, pos, b, off, len);
    pos += len;
  }

  /** Marks the first byte of a run of bit fields. */
  public void setBitFieldMark() { bitMark = pos; }

  /** The bits [bit, bit+len) of the byte at offset from the mark; the stream moves past that byte. */
  public int readBit(int offset, int bit, int len) throws LonException
  {
    int at = bitMark + offset;
    if (at >= count) throw new LonException("end of message");
    if (pos < at + 1) pos = at + 1;
    return ((buf[at] & 0xff) >> bit) & ((1 << len) - 1);
  }

  public boolean readBooleanBit(int offset, int bit, int len) throws LonException { return readBit(offset, bit, len) != 0; }

  private int bitMark;
}

