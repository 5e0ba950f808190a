package com.tridium.nrio.messages;

import java.io.ByteArrayInputStream;

/**
 *  NrioInputStream
 *   reads the values of messages received from the remote I/O modules:
 *   16 and 32 bit values low byte first, as NrioOutputStream.writeIntRev writes them.
 */
public class NrioInputStream
  extends ByteArrayInputStream
{
  public NrioInputStream(byte[] buf)
  {
    super(buf);
  }

  public NrioInputStream(byte[] buf, int offset, int length)
  {
    super(buf, offset, length);
  }

  /**
   * Read a 16 bit value, low byte first.
   */
  public int readInt()
  {
    int lo = read() & 0xff;
    int hi = read() & 0xff;
    return lo | (hi << 8);
  }

  /**
   * Read a 32 bit unsigned value, low byte first.
   */
  public long readLong()
  {
    long lo = readInt() & 0xffffL;
    long hi = readInt() & 0xffffL;
    return lo | (hi << 16);
  }

  /**
   * Read one supervised digital input word (16 bits).
   */
  public int readSdi()
  {
    return readInt();
  }

  /**
   * Read the next n bytes.
   */
  public byte[] readBytes(int n)
  {
    byte[] b = new byte[n];
    for (int i = 0; i < n; i++) b[i] = (byte)read();
    return b;
  }
}
