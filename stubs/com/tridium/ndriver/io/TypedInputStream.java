// Stand-in for the developer driver toolkit's typed byte reader (com.tridium.ndriver.io): reads
// the big-endian values TypedOutputStream writes from a slice of a byte array.
package com.tridium.ndriver.io;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

public class TypedInputStream extends ByteArrayInputStream
{
  public TypedInputStream(byte[] buf) { super(buf); }

  public TypedInputStream(byte[] buf, int offset, int length) { super(buf, offset, length); }

  private int next()
  {
    int b = read();
    if (b < 0) throw new IllegalStateException("end of message");
    return b;
  }

  public int readUnsigned8() { return next(); }

  public int readSigned8() { return (byte)next(); }

  public int readUnsigned16() { return (next() << 8) | next(); }

  public int readSigned32() { return (next() << 24) | (next() << 16) | (next() << 8) | next(); }

  public boolean readBoolean() { return next() != 0; }

  public long readSigned64()
  {
    long v = 0;
    for (int i = 0; i < 8; i++) v = (v << 8) | next();
    return v;
  }

  public float readFloat() { return Float.intBitsToFloat(readSigned32()); }

  public double readDouble() { return Double.longBitsToDouble(readSigned64()); }

  public byte[] readByteArray(int len)
  {
    byte[] b = new byte[len];
    for (int i = 0; i < len; i++) b[i] = (byte)next();
    return b;
  }

  /** len bytes as text, up to the first 0 byte among them. */
  public String readCharArray(int len)
  {
    byte[] b = readByteArray(len);
    int n = 0;
    while (n < len && b[n] != 0) n++;
    return new String(b, 0, n, StandardCharsets.UTF_8);
  }
}
