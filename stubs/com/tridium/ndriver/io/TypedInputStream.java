// Stand-in for the developer driver toolkit's typed byte reader (com.tridium.ndriver.io): reads
// the big-endian values TypedOutputStream writes from a slice of a byte array.
package com.tridium.ndriver.io;

import java.io.ByteArrayInputStream;

public class TypedInputStream extends ByteArrayInputStream
{
  public TypedInputStream(byte[] buf, int offset, int length) { super(buf, offset, length); }

  private int next()
  {
    int b = read();
    if (b < 0) throw new IllegalStateException("end of message");
    return b;
  }

  public int readUnsigned8() { return next(); }

  public int readUnsigned16() { return (next() << 8) | next(); }

  public boolean readBoolean() { return next() != 0; }

  public long readSigned64()
  {
    long v = 0;
    for (int i = 0; i < 8; i++) v = (v << 8) | next();
    return v;
  }

  public float readFloat()
  {
    int bits = 0;
    for (int i = 0; i < 4; i++) bits = (bits << 8) | next();
    return Float.intBitsToFloat(bits);
  }
}
