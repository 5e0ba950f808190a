package com.tridium.lonIp.datatypes;

import com.tridium.lonworks.util.LonByteArrayUtil;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import javax.baja.lonworks.LonException;
import javax.baja.lonworks.io.LonInputStream;
import javax.baja.lonworks.io.LonOutputStream;
import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * This datatype represents a timestamp containing four octets of data.
 * The internal representation of a timestamp is a four byte array.
 * <p>
 * The make method with no parameters returns a timestamp built from
 * the low four bytes of the current time in milliseconds.
 */

@SuppressWarnings("serial")
public final class BTimeStamp extends BSimple
{

  private static final int TIME_STAMP_LENGTH = 4;

  /**
   * Make a timestamp from the current time.
   * The time stamp is constructed with millisecond granularity
   * @return a new BTimeStamp
   */
  public static BTimeStamp make()
  {
    // The top 32 bits of the millisecond time are dropped, so the value wraps about every 49.7
    // days.
    long time = System.currentTimeMillis();
    byte[] ts = new byte[TIME_STAMP_LENGTH];
      // Big-endian: ts[0] is bits 24 to 31. For example, time 0x01020304 gives {1, 2, 3, 4}.
      ts[3] = (byte)(time & 0xff);
    ts[2] = (byte)((time >> 8) & 0xff);
    ts[1] = (byte)((time >> 16) & 0xff);
    ts[0] = (byte)((time >> 24) & 0xff);
    return new BTimeStamp(ts);
  }

  /**
   * The length is not checked here; all callers in this class pass four bytes.
   */
  private BTimeStamp(byte[] t)
  {
    timeStamp = t;
  }

  /**
   * Equality test.  The object tested shall be BTimeStamp.  Two
   * timestamps are equal if all their octets are identical.
   * @param obj The object to compare.
   * @return true if the two objects are equal.
   */
  public boolean equals(Object obj)
  {
      if (!(obj instanceof BTimeStamp))
          return false;
      BTimeStamp comp = (BTimeStamp) obj;
      // Iterates over the other object's length; all instances built here hold four bytes.
      for (int i = 0; i < comp.timeStamp.length; i++)
          if (timeStamp[i] != comp.timeStamp[i])
              return false;
      return true;
  }

  public String toString(Context context)
  {
    return LonByteArrayUtil.toString(this.timeStamp);
  }

  /**
   * Encode the BTimeStamp to the data output.
   */
  public void encode(DataOutput out) throws IOException
  {
    out.write(this.timeStamp);
  }

  /**
   * Decode BTimeStamp from the data input.
   * @return The Decoded BTimeStamp.
   * @throws IOException
   */
  public BObject decode(DataInput in) throws IOException
  {
    byte ts[] = new byte[TIME_STAMP_LENGTH];
    in.readFully(ts, 0, TIME_STAMP_LENGTH);
    return new BTimeStamp(ts);
  }

  public String encodeToString() throws IOException
  {
    // Uses toString(), not toString(Context); decodeFromString expects the LonByteArrayUtil form.
    return toString();
  }

  public BObject decodeFromString(String s) throws IOException
  {
    // Parses exactly TIME_STAMP_LENGTH bytes from the text.
    return new BTimeStamp(LonByteArrayUtil.getBytes(s, TIME_STAMP_LENGTH));
  }

  public static final BTimeStamp DEFAULT = new BTimeStamp(new byte[] {(byte)0, (byte)0, (byte)0, (byte)0});

  public javax.baja.sys.Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BTimeStamp.class);

  /**
   * This initializer is always replaced by the constructor argument.
   */
  private byte [] timeStamp = new byte[TIME_STAMP_LENGTH];

  /**
   * Instantiate a BTimeStamp from an LonInputStream.  Used by LonWorks subsystem.
   * @param in The LonInputStream.
   * @return a BTimeStamp.
   * @throws LonException
   */
  public static BTimeStamp fromInputStream(LonInputStream in) throws LonException
  {
    // Reads the same fixed four bytes that toOutputStream writes.
    byte[] ts = in.readByteArray(TIME_STAMP_LENGTH);
    return new BTimeStamp(ts);
  }

  /**
   * Write the BTimeStamp to a LonOutputStream.  Used by LonWorks subsystem.
   * @param out The LonOutputStream
   */
  public void toOutputStream(LonOutputStream out)
  {
      out.writeByteArray(timeStamp);
  }

}
