// Stand-in for the LonWorks driver framework's output stream: big-endian writes of a LON message; bit fields are set in the bytes after a mark (javax.baja.lonworks.io).
package javax.baja.lonworks.io;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

public class LonOutputStream extends ByteArrayOutputStream
{
  public void writeUnsigned8(int v) { write(v & 0xff); }
  public void writeUnsigned16(int v) { write((v >> 8) & 0xff); write(v & 0xff); }
  public void writeUnsigned32(long v) { writeUnsigned16((int)(v >> 16)); writeUnsigned16((int)v); }
  public void writeSigned32(int v) { writeUnsigned32(v & 0xffffffffL); }

  public void writeByteArray(byte[] b) { write(b, 0, b.length); }

  /** Exactly len bytes: the array cut or padded with 0. */
  public void writeByteArray(byte[] b, int len)
  {
    for (int i = 0; i < len; i++) write(b != null && i < b.length ? b[i] : 0);
  }

  /** A text in exactly len bytes (padded with 0). */
  public void writeCharArray(String s, int len) { writeByteArray(s == null ? new byte[0] : s.getBytes(StandardCharsets.ISO_8859_1), len); }

  public void setBitFieldMark() { bitMark = count; }

  /** Sets the bits [bit, bit+len) of the byte at offset from the mark to the value. */
  public void writeBit(int value, int offset, int bit, int len)
  {
    int at = bitMark + offset;
    while (count <= at) write(0);
    int mask = ((1 << len) - 1) << bit;
    buf[at] = (byte)((buf[at] & ~mask) | ((value << bit) & mask));
  }

  public void writeBooleanBit(boolean value, int offset, int bit, int len) { writeBit(value ? 1 : 0, offset, bit, len); }

  public int getLength() { return count; }
  public byte[] getByteArray() { return toByteArray(); }

  private int bitMark;
}

