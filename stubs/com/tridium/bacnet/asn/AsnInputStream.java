// Stand-in for the BACnet driver's ASN.1 input: reads application-tagged BACnet values from a buffer (com.tridium.bacnet.asn).
package com.tridium.bacnet.asn;

import java.io.ByteArrayOutputStream;

public class AsnInputStream
{
  public AsnInputStream() { this(new byte[0]); }
  public AsnInputStream(byte[] b) { setBuffer(b); }

  public void setBuffer(byte[] b) { buf = b == null ? new byte[0] : b; pos = 0; }

  /** The tag number of the next value, -1 at the end. */
  public int peekTag() { return pos >= buf.length ? -1 : (buf[pos] & 0xff) >> 4; }

  /** The tag number and the content bytes of the next value. */
  public int readTag() { return (buf[pos] & 0xff) >> 4; }

  public byte[] readContent()
  {
    int t = buf[pos++] & 0xff;
    int len = t & 0x07;
    if (((t >> 4) == 1) && (t & 0x08) == 0) return new byte[] { (byte)len };
    if (len == 5) len = buf[pos++] & 0xff;
    byte[] c = new byte[len];
    System.arraycopy(buf, pos, c, 0, len);
    pos += len;
    return c;
  }

  private byte[] buf;
  private int pos;
}

