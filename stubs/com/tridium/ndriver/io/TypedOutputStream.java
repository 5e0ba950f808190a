// Stand-in for the developer driver toolkit's typed byte writer (com.tridium.ndriver.io): a
// byte buffer (growing, or a caller's array written from its start) that writes fixed-size values
// big-endian.
package com.tridium.ndriver.io;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

public class TypedOutputStream extends ByteArrayOutputStream
{
  public TypedOutputStream() {}

  /** Writes into the given array from index 0 (growing past its end into a copy). */
  public TypedOutputStream(byte[] buf) { this.buf = buf; }

  public void writeUnsigned8(int v) { write(v & 0xff); }

  public void writeBoolean(boolean v) { write(v ? 1 : 0); }

  public void writeUnsigned16(int v) { write((v >> 8) & 0xff); write(v & 0xff); }

  public void writeSigned32(int v)
  {
    for (int shift = 24; shift >= 0; shift -= 8) write((v >> shift) & 0xff);
  }

  public void writeSigned64(long v)
  {
    for (int shift = 56; shift >= 0; shift -= 8) write((int)(v >> shift) & 0xff);
  }

  public void writeFloat(float v) { writeSigned32(Float.floatToIntBits(v)); }

  public void writeDouble(double v) { writeSigned64(Double.doubleToLongBits(v)); }

  public void writeByteArray(byte[] b, int len) { write(b, 0, len); }

  /** The text's bytes, padded with 0 or cut to len bytes. */
  public void writeCharArray(String s, int len)
  {
    byte[] b = s.getBytes(StandardCharsets.UTF_8);
    for (int i = 0; i < len; i++) write(i < b.length ? b[i] : 0);
  }

  /** The text's bytes followed by a 0 byte. */
  public void writeString(String s)
  {
    byte[] b = s.getBytes(StandardCharsets.UTF_8);
    write(b, 0, b.length);
    write(0);
  }
}
