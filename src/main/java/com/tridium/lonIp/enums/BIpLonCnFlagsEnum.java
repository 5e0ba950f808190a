/*
 * Defines a frozen enumeration of translator option flags, where bit 1 marks broadcasts, bit 2
 * marks security and ordinal 3 combines both. Lookups go through the range of the none constant,
 * and makeValid masks off stray high bits before lookup.
 */
package com.tridium.lonIp.enums;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * IP LON CN Translator Option Flags Enum.
 *
 */
public final class BIpLonCnFlagsEnum
  extends BFrozenEnum
{
  public static final int NONE = 0; 
  public static final int ALL_BROAD_CASTS = 1; 
  public static final int SECURITY = 2; 
  public static final int ALL_BROAD_CASTS_SECURITY = 3;

  //////////////////////////////////////////////////////////////////
  // Enum
  //////////////////////////////////////////////////////////////////  
  
  public static final BIpLonCnFlagsEnum none = new BIpLonCnFlagsEnum(NONE); 
  public static final BIpLonCnFlagsEnum AllBroadCasts = new BIpLonCnFlagsEnum(ALL_BROAD_CASTS); 
  public static final BIpLonCnFlagsEnum Security = new BIpLonCnFlagsEnum(SECURITY); 
  public static final BIpLonCnFlagsEnum AllBroadCasts_Security = new BIpLonCnFlagsEnum(ALL_BROAD_CASTS_SECURITY); 
 
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BIpLonCnFlagsEnum.class);

  /**
   * Get the enum for the given ordinal.
   */
  public static BIpLonCnFlagsEnum make(int ordinal) 
  { 
    // Any constant's range serves for lookup, since all four constants belong to the same enum
    // type.
    return (BIpLonCnFlagsEnum)none.getRange().get(ordinal, false);
  }
  
  public static BIpLonCnFlagsEnum make(String tag) 
  { 
    return (BIpLonCnFlagsEnum)none.getRange().get(tag);
  }
  
  private BIpLonCnFlagsEnum(int ordinal) 
  { 
    super(ordinal);
  }
  
  /**
   * Make valid.

   *  remove any values out of range
   */
  public static BIpLonCnFlagsEnum makeValid(int ordinal)
  {
    // Keeps only the two flag bits, so every int maps to one of the four ordinals; e.g. 6 & 0x3 =
    // 2 gives Security, and -1 & 0x3 = 3 gives AllBroadCasts_Security.
    return make(ordinal & 0x3);
  }
}
