package com.tridium.lonIp.datatypes;

import com.tridium.lonworks.util.LonByteArrayUtil;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import javax.baja.lonworks.LonException;
import javax.baja.lonworks.io.LonInputStream;
import javax.baja.lonworks.io.LonOutputStream;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BFacets;
import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 *  A four byte date time which stores the count of seconds since January 1, 1900
 */
public final class BDateTime extends BSimple 
{
  // constants /////////////////////////////////////////////////
  
  /**
   * Number of bytes used to encode date time values.
   */
  private static final int DATE_TIME_LENGTH = 4;
  
  public static final long SECONDS_NTP_TO_UTC = 2208988800L; // seconds between 1 January 1900 and 1 January 1970

//////////////////////////////////////////////////////////////
// Construction
//////////////////////////////////////////////////////////////

  /**
   * Allocate a BDateTime for the current time.
   */
  public static BDateTime make()
  {
    // Unix seconds are shifted to a 1900 epoch by adding the offset. For example, Unix time 0
    // becomes 2208988800.
    long time = System.currentTimeMillis() / 1000 + SECONDS_NTP_TO_UTC;
    return BDateTime.make(time);
  }

  /**
   * Allocate a BDateTime instance for a time value in seconds since 1900.
   */
  public static BDateTime make(long time)
  {
    // The value is stored big-endian and only the low 32 bits are kept. Larger values wrap modulo
    // 2^32.
    byte[] dt = new byte[DATE_TIME_LENGTH];
    dt[3]     =  (byte)(time & 0xFF);
    dt[2]     = (byte)((time >> 8) & 0xFF);   
    dt[1]     = (byte)((time >> 16) & 0xFF);   
    dt[0]     = (byte)((time >> 24) & 0xFF);   
    
    return new BDateTime(dt);
  }
  
  /**
   * Allocate BDateTime given an instance of BAbsTime.
   */
  public static BDateTime make(BAbsTime abs)
  {
    long m  = abs.getMillis() / 1000L;
    // Zero, the default BAbsTime, maps to the all-zero DEFAULT rather than to 1970 expressed in
    // 1900 seconds.
    if (m == 0) // catch default case
      return DEFAULT;
    m  = m + SECONDS_NTP_TO_UTC;
    BDateTime  dt  = BDateTime.make(m);
    // The given BAbsTime is cached, so getAbsTime returns it as is, with the millisecond part
    // kept.
    dt.absTime     = abs;
    return dt;
  }

  public static BDateTime make(byte[] t)
  {
    // The array is held as given and not checked for length. getSeconds reads indexes 0 to 3.
    return new BDateTime(t);
  }
  
  /**
   * Constructor intended only for internal use. Other
   * classes should access BDateTime instances through
   * the static make methods.
   */
  private BDateTime(byte[] t)
  {
    timeStamp = t; 
  }
  
  /**
   * Return the byte array representation of this date stamp.
   */
  public byte[] getByteArray()
  {
    return this.timeStamp; 
  }
  
  public long getSeconds()
  {
    long  t = (timeStamp[3]&0xFF) | ((timeStamp[2]&0xFF) << 8) | ((timeStamp[1]&0xFF) << 16) | ((timeStamp[0]&0xFF) << 24);
    // Masking yields an unsigned 32-bit value, so stamps with the top bit set stay positive
    // instead of turning negative.
    return (t&0xFFFFFFFFL);
  }

  public long getMillis()
  {
    return getSeconds()*1000L;
  }

  public boolean equals(Object obj)
  {
    if (!(obj instanceof BDateTime)) return false;
    BDateTime comp = (BDateTime)obj;

    // The loop runs over the length of comp's array. hashCode is not overridden to match.
    for (int i=0; i<comp.timeStamp.length; ++i)
      if (this.timeStamp[i] != comp.timeStamp[i]) return false;
    return true;
  }

  public boolean isLaterThan(BDateTime comp) {
    return getSeconds() > comp.getSeconds();
  }

  public String toString(Context context)
  {
    // return in human readable format
    return getAbsTime().toString(DisplayFacets);
 
  }
  
  public BAbsTime getAbsTime()
  {
    if (absTime == null)  {
      long m = getSeconds();
      // Stamps at or before the 1970 offset show as the epoch rather than as a negative time.
      m = (m > SECONDS_NTP_TO_UTC ? (m - SECONDS_NTP_TO_UTC) : 0);
      absTime = BAbsTime.make(m*1000L);
    }
    return absTime; 
  }

  public void encode(DataOutput out) throws IOException
  {
    out.write(this.timeStamp);
  }

  public BObject decode(DataInput in) throws IOException  {
    byte[] dt = new byte[4];
    in.readFully(dt,0,4);
    return new BDateTime(dt);
  }

  public String encodeToString()
  {
    return LonByteArrayUtil.toString(timeStamp);
  }

  public BObject decodeFromString(String s) throws IOException
  {
    // The string form is read as exactly four bytes, matching encodeToString.
    return new BDateTime(LonByteArrayUtil.getBytes(s, 4));
  }

  /**
    * Read an instance from a LonWorks stream
    */
  public static BDateTime fromInputStream(LonInputStream in)
    throws LonException
  {
    byte[] dt = in.readByteArray(DATE_TIME_LENGTH);
    return new BDateTime(dt);
  }

  /**
    * Serialize this instance into a LonWorks stream
    */
  public void toOutputStream(LonOutputStream out)
  {
    out.writeByteArray( this.timeStamp );
  }

  /**
   * All zeros is the unset value. make(BAbsTime) returns it for a zero time.
   */
  public static final BDateTime DEFAULT = new BDateTime(new byte[]{0,0,0,0});

  /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  //region Type

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDateTime.class);

  //endregion Type

  /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  private byte[] timeStamp = new byte[4];
  private BAbsTime absTime = null;

  public static final BFacets DisplayFacets = BFacets.make("showSeconds", BBoolean.TRUE,"showTimeZone", BBoolean.TRUE);

  public static void main(String[] args)
  {
    test(new byte[]{-51, -58, -40, -103});
    test(new byte[]{-51, -63, 68, -58});
  }

  private static void test(byte[] bytes)
  {
    BDateTime dt = BDateTime.make(bytes);
    System.out.println(LonByteArrayUtil.toString(bytes) + "  " + dt);
  }
}
