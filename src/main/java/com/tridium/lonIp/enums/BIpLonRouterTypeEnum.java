/*
 * Defines a frozen enumeration of four router types, configured, learning, bridge and repeater, as
 * ordinals 0 to 3, all looked up through the Configured constant's range.
 */
package com.tridium.lonIp.enums;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * IP LON Router Type Enum.
 *
 */
public final class BIpLonRouterTypeEnum extends BFrozenEnum
{
  public static final int CONFIGURED = 0; 
  public static final int LEARNING = 1; 
  public static final int BRIDGE = 2; 
  public static final int REPEATER = 3; 

  //////////////////////////////////////////////////////////////////
  // Enum
  //////////////////////////////////////////////////////////////////  
  
  public static final BIpLonRouterTypeEnum Configured = new BIpLonRouterTypeEnum(CONFIGURED); 
  public static final BIpLonRouterTypeEnum Learning = new BIpLonRouterTypeEnum(LEARNING); 
  public static final BIpLonRouterTypeEnum Bridge = new BIpLonRouterTypeEnum(BRIDGE); 
  public static final BIpLonRouterTypeEnum Repeater = new BIpLonRouterTypeEnum(REPEATER); 
  
 
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BIpLonRouterTypeEnum.class);

  /**
   * Get the enum for the given ordinal.
   */
  public static BIpLonRouterTypeEnum make(int ordinal) 
  { 
    // Configured serves only as a handle to the shared range; any other constant of this type
    // would give the same result.
    return (BIpLonRouterTypeEnum)Configured.getRange().get(ordinal, false);
  }
  
  public static BIpLonRouterTypeEnum make(String tag) 
  { 
    return (BIpLonRouterTypeEnum)Configured.getRange().get(tag);
  }
  
  private BIpLonRouterTypeEnum(int ordinal) 
  { 
    super(ordinal);
  }
  
  /**
   * Make valid.

   *  remove any values out of range
   */
  public static BIpLonRouterTypeEnum makeValid(int ordinal)
  {
    // The two-bit mask folds every int onto 0 to 3, e.g. 5 & 0x3 = 1 gives Learning, so the lookup
    // is always handed an ordinal that has a constant.
    return make(ordinal & 0x3);
  }
}
