package com.tridium.nSnmp.snmptypes;

import java.io.ByteArrayInputStream;
import java.util.Vector;

/**
  *
  * Core ASN decode operations
  *  Does not verify datatypes -- this must be done in upper logic layer
  */

public class ASNInput extends ByteArrayInputStream
  implements SnmpConst
{

/**
  * Construct over the given encoded bytes.
  */
  public ASNInput(byte[] b)
  {
    super(b);
  }

//////////////////////////////////////////////////////////////
// Access
//////////////////////////////////////////////////////////////

  public int getPosition()
  {
    return pos;
  }

  public void setBuffer(byte[] buffer)
  {
    this.buf = buffer;
    this.mark = 0;
    this.pos = 0;
    this.count = buf.length;
  }

//////////////////////////////////////////////////////////////
// Decodes
//////////////////////////////////////////////////////////////

/**
  * Peeks at next tag in stream - -1 if none
  */
  public int peekTag() throws ASNException
  {
    if (available() == 0)
    {
      return -1;
    }

    // Restores the position so the tag stays unread.
    int savedPos = pos;
    int peekTag = read();
    pos = savedPos;

    return peekTag;
  }

/**
  * Reads the SEQUENCE tag and returns the sequence length
  */
  public int getSequenceLength() throws ASNException
  {
    verifyTag(48);
    return readLength();
  }

/**
  * Returns integer
  * Does NOT verify datatypes - this must be done in upper layer
  */
  public int getInt() throws ASNException
  {
    verifyTag(2);
    return readInt();
  }

  public String getString() throws ASNException
  {
    return new String(getOctetString());
  }

/**
  * Returns octet string
  * Does NOT verify datatypes - this must be done in upper layer
  */
  public byte[] getOctetString() throws ASNException
  {
    verifyTag(4);
    return readBytes();
  }

/**
  * Returns timetick
  * Does NOT verify datatypes - this must be done in upper layer
  */
  public long getTimetick() throws ASNException
  {
    verifyTag(67);
    return readUnsignedInt();
  }

/**
  * Get Null and skip over length
  * Does NOT verify datatypes - this must be done in upper layer
  */
  public void getNull() throws ASNException
  {
    verifyTag(5);
    readLength();
  }

/**
  * Get Object Identifier
  * Returns array containing each number in oid
  * Does NOT verify datatypes - this must be done in upper layer
  */
  public long[] getObjectID() throws ASNException
  {
    verifyTag(6);

    Vector<Long> values = new Vector<Long>(16);

    int len = readLength();
    // Subidentifiers are read until the content length is consumed.
    int maxPos = pos + len;
    long firstTag = getTagLong();

    // The first encoded value packs two arcs as 40*first+second; 43 decodes to 1.3.
    long first = firstTag / 40;
    long second = firstTag % 40;

    values.addElement(first);
    values.addElement(second);

    while (pos < maxPos)
    {
      values.addElement(getTagLong());
    }

    long[] result = new long[values.size()];
    for (int i = 0; i < result.length; i++)
    {
      result[i] = values.elementAt(i).longValue();
    }

    return result;
  }

/**
  * return byte array representing ipAddress
  * Does NOT verify datatypes - this must be done in upper layer
  */
  public byte[] getIpAddress() throws ASNException
  {
    verifyTag(64);
    return readBytes();
  }

/**
  * Return counter
  * Does NOT verify datatypes - this must be done in upper layer
  */
  public long getCounter() throws ASNException
  {
    verifyTag(65);
    return readUnsignedInt();
  }

/**
  * Return Counter64
  * Does NOT verify datatypes - this must be done in upper layer
  */
  public long getCounter64() throws ASNException
  {
    verifyTag(70);
    // Read through the same long path as 32-bit counters, so values over 63 bits do not fit.
    return readUnsignedInt();
  }

/**
  * Return gauge
  * Does NOT verify datatypes - this must be done in upper layer
  */
  public long getGauge() throws ASNException
  {
    verifyTag(66);
    return readUnsignedInt();
  }

/**
  * Get OPAQUE
  * Does NOT verify datatypes - this must be done in upper layer
  */
  public byte[] getOpaque() throws ASNException
  {
    verifyTag(68);
    return readBytes();
  }

/**
  * Reads of of stream until bit 8 of byte is zero.  Value is returned
  */
  public long getTagLong() throws ASNException
  {
    long val = 0;
    int b;

    do
    {
      b = read();
      if (b < 0)
      {
        throw new ASNException();
      }

      // Base-128 with the high bit as continuation; bytes 0x86 0x48 give 6*128+72 = 840.
      val = (val << 7) + (b & 127);
    } while ((b & 128) != 0);

    return val;
  }

/**
  * Get command from packet -- high nibble must be 0xA.
  */
  public int getCommand() throws ASNException
  {
    int b = (read()) & 255;
    // Request PDU tags all have high nibble 0xA; anything else is rejected.
    if (((b >> 4) & 15) != 10)
    {
      throw new ASNException();
    }
    return b;
  }

//////////////////////////////////////////////////
// Primitive ASN1 field read routines
//////////////////////////////////////////////////

  public byte[] readBytes() throws ASNException
  {
    int len = readLength();
    // Guards against lengths running past the buffer before allocating.
    if (len < 0 || len > available())
    {
      throw new ASNException();
    }
    byte[] result = new byte[len];

    for (int i = 0; i < len; i++)
    {
      result[i] = (byte)read();
    }
    return result;
  }

  public int readInt() throws ASNException
  {
    return readInt(readLength());
  }

  public int readInt(int length) throws ASNException
  {
    if (length <= 0)
    {
      return 0;
    }

    int val = read();
    // Sign-extends the first byte for lengths under 4; a 4-byte value fills all 32 bits by
    // shifting.
    if ((length < 4) && ((val & 128) != 0)) // if negative
    {
      val = val | 0xffffff00; // fill leading 1s in node
    }

    for (length--; length > 0; length--)
    {
      val = val << 8;
      val = val | read();
    }

    return val;
  }

  public long readUnsignedInt() throws ASNException
  {
    return readUnsignedInt(readLength());
  }

  public long readUnsignedInt(int length) throws ASNException
  {
    long val = 0;
    for (; length > 0; length--)
    {
      val = val << 8;
      val = val | read();
    }

    return val;
  }

  public int readLength() throws ASNException
  {
    int b = read();
    // Short form length under 128; otherwise the low seven bits count the length bytes that
    // follow.
    if (b < 128)
    {
      return b;
    }

    int lenBytes = b & 127;
    return (int)readUnsignedInt(lenBytes);
  }

  public void verifyTag(int type) throws ASNException
  {
    int tag = read();
    // The tag is compared as a signed byte, so tags of 128 and above never match the unsigned
    // value read.
    if (tag != (byte) type)
    {
      System.out.println("invalid tag=" + tag + " expected=" + type + " at pos=" + (getPosition() - 1));
      throw new ASNException();
    }
  }

  public int read(byte[] array)
  {
    return this.read(array, 0, array.length);
  }

}
