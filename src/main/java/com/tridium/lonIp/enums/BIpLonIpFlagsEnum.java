/*
 * Defines a frozen enumeration of IP transport option flags, where bit 1 is UDP, bit 2 is TCP and
 * bit 4 is multicast, and each of the eight ordinals names one combination of those bits. Lookups
 * by ordinal or tag use the range of the none constant, and makeValid strips higher bits first so
 * that any int lands on a defined value.
 */
package com.tridium.lonIp.enums;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * IP LON Ip Translator Option Flags Enum.
 *
 */
public final class BIpLonIpFlagsEnum
  extends BFrozenEnum
{
  public static final int NONE = 0; 
  public static final int UDP = 1; 
  public static final int TCP = 2; 
  public static final int UDP_TCP = 3; 
  public static final int MULI_CAST = 4;
  public static final int UDP_MULI_CAST = 5;
  public static final int TCP_MULI_CAST = 6;
  /**
   * Ordinal 7 sets all three bits and is the highest constant defined.
   */
  public static final int UDP_TCP_MULTI_CAST = 7;

  //////////////////////////////////////////////////////////////////
  // Enum
  //////////////////////////////////////////////////////////////////  
  
  public static final BIpLonIpFlagsEnum none                  = new BIpLonIpFlagsEnum(NONE); 
  public static final BIpLonIpFlagsEnum Udp                   = new BIpLonIpFlagsEnum(UDP); 
  public static final BIpLonIpFlagsEnum Tcp                   = new BIpLonIpFlagsEnum(TCP); 
  public static final BIpLonIpFlagsEnum Udp_Tcp               = new BIpLonIpFlagsEnum(UDP_TCP); 
  public static final BIpLonIpFlagsEnum MuliCast              = new BIpLonIpFlagsEnum(MULI_CAST); 
  public static final BIpLonIpFlagsEnum Udp_MuliCast          = new BIpLonIpFlagsEnum(UDP_MULI_CAST); 
  public static final BIpLonIpFlagsEnum Tcp_MuliCast          = new BIpLonIpFlagsEnum(TCP_MULI_CAST); 
  public static final BIpLonIpFlagsEnum Udp_Tcp_MultiCast     = new BIpLonIpFlagsEnum(UDP_TCP_MULTI_CAST); 
  
 
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BIpLonIpFlagsEnum.class);

  /**
   * Get the enum for the given ordinal.
   */
  public static BIpLonIpFlagsEnum make(int ordinal) 
  { 
    // Works through the none constant only as a handle, because all eight constants share the
    // type's range.
    return (BIpLonIpFlagsEnum)none.getRange().get(ordinal, false);
  }
  
  public static BIpLonIpFlagsEnum make(String tag) 
  { 
    return (BIpLonIpFlagsEnum)none.getRange().get(tag);
  }
  
  private BIpLonIpFlagsEnum(int ordinal) 
  { 
    super(ordinal);
  }
  
  /**
   * Make valid.

   *  remove any values out of range
   */
  public static BIpLonIpFlagsEnum makeValid(int ordinal)
  {
    // Masks to the low three bits; e.g. 13 & 0x7 = 5 gives Udp_MuliCast, and 8 & 0x7 = 0 gives
    // none.
    return make(ordinal & 0x7);
  }
}
