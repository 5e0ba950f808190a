/*
 * Defines a frozen enumeration of five status auxiliary commands with ordinals 0 to 4: status
 * without clearing, status with clearing, registration, membership and route. Lookups go through
 * the StatusNoClear constant's range, and the type offers no makeValid step, so out-of-range
 * ordinals get no masking or fallback.
 */
package com.tridium.lonIp.enums;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * IP LON Status Auxilary Command Enum.
 *
 */
public final class BStatusAuxCommandEnum
  extends BFrozenEnum
{
  public static final int STATUS_NO_CLEAR = 0;
  public static final int STATUS_WITH_CLEAR = 1;
  public static final int REGISTRATION = 2;
  public static final int MEMBERSHIP = 3;
  public static final int ROUTE = 4;

  //////////////////////////////////////////////////////////////////
  // Enum
  //////////////////////////////////////////////////////////////////  
  
  public static final BStatusAuxCommandEnum StatusNoClear = new BStatusAuxCommandEnum(STATUS_NO_CLEAR); 
  public static final BStatusAuxCommandEnum StatusWithClear = new BStatusAuxCommandEnum(STATUS_WITH_CLEAR); 
  public static final BStatusAuxCommandEnum Registration = new BStatusAuxCommandEnum(REGISTRATION); 
  public static final BStatusAuxCommandEnum Membership = new BStatusAuxCommandEnum(MEMBERSHIP); 
  public static final BStatusAuxCommandEnum Route = new BStatusAuxCommandEnum(ROUTE); 
  
 
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BStatusAuxCommandEnum.class);

  /**
   * Get the enum for the given ordinal.
   */
  public static BStatusAuxCommandEnum make(int ordinal) 
  { 
    // StatusNoClear stands in for the whole range; lookups by ordinal and by tag both use it.
    return (BStatusAuxCommandEnum)StatusNoClear.getRange().get(ordinal, false);
  }
  
  public static BStatusAuxCommandEnum make(String tag) 
  { 
    return (BStatusAuxCommandEnum)StatusNoClear.getRange().get(tag);
  }
  
  private BStatusAuxCommandEnum(int ordinal) 
  { 
    super(ordinal);
  }
}
