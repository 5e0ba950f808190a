package com.tridium.platform.timezone;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * DstSupportLevel defines daylight savings time support levels for
 * specific system platforms.
 */
public final class BDstSupportLevel extends BFrozenEnum
{
  /** constant for NONE */
  public static final int NONE = 0;
  /** constant for NTH_WEEKDAY */
  public static final int NTH_WEEKDAY = 1;
  /** constant for EXACT */
  public static final int EXACT = 2;
  /** constant for FULL */
  public static final int FULL = 3;
  
  /** NONE */
  public static final BDstSupportLevel none = new BDstSupportLevel(NONE);
  /** NTH_WEEKDAY */
  public static final BDstSupportLevel nthWeekday = new BDstSupportLevel(NTH_WEEKDAY);
  /** EXACT */
  public static final BDstSupportLevel exact = new BDstSupportLevel(EXACT);
  /** FULL */
  public static final BDstSupportLevel full = new BDstSupportLevel(FULL);

//----------------------------------------------------------------
// Type
//----------------------------------------------------------------
  
  public Type getType() { return TYPE; }
  
  /** Type for BDstSupportLevel. */
  public static final Type TYPE = Sys.loadType(BDstSupportLevel.class);
  
//----------------------------------------------------------------
// Factories
//----------------------------------------------------------------
  
  public static BDstSupportLevel make(int ordinal) { return (BDstSupportLevel) none.getRange().get(ordinal, false); }
  
  /**
   * Unlike make(int), the tag lookup takes no extra argument, so a bad tag's outcome rests on the
   * range's own handling.
   */
  public static BDstSupportLevel make(String tag)  { return (BDstSupportLevel) none.getRange().get(tag); }
  
//----------------------------------------------------------------
// Construction
//----------------------------------------------------------------
  
  private BDstSupportLevel(int ordinal)    { super(ordinal); }

  /** default level */
  public final static BDstSupportLevel DEFAULT = none;
}
