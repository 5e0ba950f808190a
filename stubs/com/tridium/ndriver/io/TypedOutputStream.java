// Stand-in for the developer driver toolkit's typed byte writer (com.tridium.ndriver.io): a
// growing byte buffer that writes fixed-size values big-endian.
package com.tridium.ndriver.io;

import java.io.ByteArrayOutputStream;

public class TypedOutputStream extends ByteArrayOutputStream
{
  public void writeUnsigned8(int v) { write(v & 0xff); }

  public void writeUnsigned16(int v) { write((v >> 8) & 0xff); write(v & 0xff); }

  public void writeSigned64(long v)
  {
    for (int shift = 56; shift >= 0; shift -= 8) write((int)(v >> shift) & 0xff);
  }

  public void writeFloat(float v)
  {
    int bits = Float.floatToIntBits(v);
    for (int shift = 24; shift >= 0; shift -= 8) write((bits >> shift) & 0xff);
  }
}
