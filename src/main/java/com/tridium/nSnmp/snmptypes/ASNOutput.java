package com.tridium.nSnmp.snmptypes;

/**
   Core ASN encode operations
   * Does not typecheck input or include tag info
   *  Efficient design:
   *  ASN not converted into branch/leaf tree in memory
   *  ASN is line array.  Encoders append to last part of array, and
   *  built string in memory.  The higher recursive functions insert
   *  the encoded portions into correct point outer structure of array.
   *
   *  ASN encoding is as follows:  (TYPE=1-byte tag), (LENGTH=1 or more bytes), (VALUE=variable)
*/

public class ASNOutput implements SnmpConst
{
  private byte[] data;
  private int pos = 0;
  private int endOfData = 0;

/**
  * Construct with given byte array
  */
  public ASNOutput(byte[] data)
  {
    this.data = data;
  }

/**
  * Construct with internal array
  */
  public ASNOutput()
  {
    // Starts at 500 bytes and grows as needed.
    data = new byte[500];
  }

  // return copy of bytes
  public byte[] getBytes()
  {
    // Only the written part is returned, trimmed to endOfData.
    byte[] result = new byte[endOfData];
    System.arraycopy(data, 0, result, 0, endOfData);
    return result;
  }

  public int getPosition()
  {
    return pos;
  }

  //////////////////////////////////////////////////////////////////
  // Encodes
  //////////////////////////////////////////////////////////////////
  /**
    * Append Integer
    */
  public void addInt(int val)
  {
    int position = pos;
    writeInt(val);
    // Values are written first, then tag and length are inserted in front of them, since the
    // length is only known afterwards.
    insertTag(2, position);
  }

  public void addString(String val)
  {
    addOctetString(val.getBytes());
  }

  /**
    * Append Octet String
    */
  public void addOctetString(byte[] bytes)
  {
    int position = pos;
    writeBytes(bytes);
    insertTag(4, position);
  }

  /**
    * Append OPAQUE
    */
  public void addOpaque(byte[] bytes)
  {
    int position = pos;
    writeBytes(bytes);
    insertTag(68, position);
  }

  /**
    * Append timetick
    */
  public void addTimeticks(long val)
  {
    int position = pos;
    writeUnsignedLong(val);
    insertTag(67, position);
  }

  /**
    * Append null object
    */
  public void addNull()
  {
    write(5);
    write(0);
  }

  /**
    * Append Object Identifier
    */
  public void addObjectId(long[] oid)
  {
    int position = pos;
    // Packs the first two arcs into one value; 1.3 becomes 43.
    long firstTag = oid[0] * 40 + oid[1];
    writeTagLong(firstTag);
    for (int i = 2; i < oid.length; i++)
    {
      writeTagLong(oid[i]);
    }
    insertTag(6, position);
  }

  /**
    * Append IP address
    */
  public void addIpAddress(byte[] address)
  {
    int position = pos;
    writeBytes(address);
    insertTag(64, position);
  }

  /**
    * Append counter
    */
  public void addCounter(long val)
  {
    int position = pos;
    writeUnsignedInt(val);
    insertTag(65, position);
  }

  /**
    * Append counter
    */
  public void addCounter64(long val)
  {
    int position = pos;
    writeUnsignedInt(val);
    insertTag(70, position);
  }

  /**
    * Append gauge
    */
  public void addGauge(long val)
  {
    int position = pos;
    writeUnsignedInt(val);
    insertTag(66, position);
  }

  //////////////////////////////////////////////////////////////////
  // primitive writes
  //////////////////////////////////////////////////////////////////

  /**
    * Append byte array
    */
  public void writeBytes(byte[] bytes)
  {
    for (int i = 0; i < bytes.length; ++i)
    {
      write(bytes[i]);
    }
  }

  public void writeInt(int value)
  {
    int dataLength = findIntegerLength(value);
    // A positive value whose top bit is set needs a leading zero byte; 128 encodes as 00 80.
    if (value > 0)
    {
      int mask = 1 << ((8 * dataLength) - 1); // left most bit set
      if ((value & mask) != 0)
      {
        dataLength++; // high bit -- need extra bytes or might be mistaken for negative
      }
    }

    int position = pos;
    for (int i = 1; i <= dataLength; i++)
    {
      // Inserting each low byte at the same position leaves the bytes in big-endian order.
      insert(value & 0xff, position);
      value = value >> 8;
    }
  }

  /**
    * Calculate and return number of bytes needed to encode integer
    */
  private static int findIntegerLength(long value)
  {
    if (value == 0)
    {
      return 1;
    }

    if (value > 0)
    {
      // Only values that fit in 32 bits can be encoded.
      if (value > 4294967295L)
      {
        throw new IllegalArgumentException("Number too big for Asn conversion: " + Long.toHexString(value));
      }

      if ((value & ~0xffffffL) != 0L)
      {
        return 4;
      }

      if ((value & 0x00ff0000L) != 0L)
      {
        return 3;
      }

      if ((value & 0x0000ff00L) != 0L)
      {
        return 2;
      }

      return 1;
    }
    else
    {
      if (value < -2147483648L)
      {
        throw new IllegalArgumentException("Number too big for Asn conversion: " + Long.toHexString(value));
      }

      // negative
      if ((value & ~0xffffffL) != -16777216L) // bit set on left?
      {
        return 4;
      }
      if ((value & 0x00800000L) == 0L) // bits not set at high?
      {
        return 4;
      }
      if ((value & 0x00ff0000L) != 0x00ff0000L)
      {
        return 3;
      }
      if ((value & 0x00008000L) == 0L)
      {
        return 3;
      }
      if ((value & 0x0000ff00L) != 0x0000ff00L)
      {
        return 2;
      }
      if ((value & 0x00000080L) == 0L)
      {
        return 2;
      }
      return 1;
    }
  }

  public void writeUnsignedInt(long value)
  {
    writeUnsignedLong(value);
  }

  public void writeUnsignedLong(long value)
  {
    int position = pos;
    // Loops while value remains or the last byte had its high bit set, so 0 gives 00 and 200 gives
    // 00 c8.
    for (int c = 0xff; (value > 0) || (c > 127);)
    {
      c = (int)(value & 0xff);
      insert(c, position);
      value = value >>> 8;
    }
  }

  public void insertLong(long value, int position)
  {
    // Zero would otherwise write no byte at all.
    if (value == 0)
    {
      insert(0, position);
    }

    while (value > 0)
    {
      insert(((int)(value & 0xff)), position);
      value = value >> 8;
    }
  }

  public void writeTagLong(long value)
  {
    int position = pos;
    // The last base-128 digit has the continuation bit clear and earlier ones set; 840 becomes 86
    // 48.
    insert(((int)(value & 127)), position);
    value = value >> 7;

    while (value > 0)
    {
      insert(((int)((value & 127) | 128)), position);
      value = value >> 7;
    }
  }

  private void insertLength(int len, int position)
  {
    int fieldLen = lengthForLength(len); // size of encoded length field
    insertLong(len, position);

    // Long form: 300 becomes 82 01 2c.
    if (fieldLen > 1) // long form: prefix with the number of length bytes
    {
      insert((fieldLen - 1) | 128, position);
    }
  }

  private int lengthForLength(int len)
  {
    if (len <= 127)
    {
      return 1;
    }

    int size = 1;
    while (len > 255)
    {
      len = len >> 8;
      size++;
    }

    return size + 1; // 1 byte for LENGTH-LENGTH
  }

  public String toString()
  {
    if (endOfData <= 0)
    {
      return "no data";
    }

    StringBuffer sb = new StringBuffer();
    int len = endOfData;

    if (endOfData > data.length)
    {
      len = data.length;
    }

    if (len == 0)
    {
      return "";
    }

    for (int i = 0, bytes = len; i < bytes; ++i)
    {
      if (i > 0)
      {
        sb.append(' ');
      }

      sb.append(Integer.toString(data[i] & 0xFF, 16));
    }

    return sb.toString();
  }

  public void insertTag(int tag, int position)
  {
    // Everything after position is the content whose length is recorded.
    int dataLen = endOfData - position;
    insert(tag, position);
    insertLength(dataLen, position + 1);
  }

  private void insert(int val, int position)
  {
    pos = position;

    int dataLen = endOfData - pos;
    endOfData++;

    // Grows before the shift so the copy stays inside the array.
    if (endOfData >= data.length)
    {
      expand(50);
    }

    // Shifts the tail right one byte to open room at position; pos then returns to the end of
    // data.
    System.arraycopy(data, position, data, position + 1, dataLen);
    write(val);
    pos = endOfData;
  }

  public void write(int val)
  {
    if (pos >= data.length)
    {
      expand(100);
    }

    data[pos] = (byte)val;
    pos++;

    if (pos > endOfData)
    {
      endOfData = pos;
    }
  }

  private void expand(int len)
  {
    byte[] newArray = new byte[data.length + len];
    System.arraycopy(data, 0, newArray, 0, data.length);
    data = newArray;
  }

}
