/*
 * A frozen enum with two members, count at ordinal 0 and rate at ordinal 1; the static make
 * methods return these same instances rather than building new ones.
 */
package com.tridium.ndio.enums;

import com.tridium.platNdio.NdioPlatformServiceConstants;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BNdioCounterSelectEnum extends BFrozenEnum implements NdioPlatformServiceConstants
{

  public static final int COUNTER_SELECT                   = 0;
  public static final int RATE_SELECT                      = 1;
  
  public static final BNdioCounterSelectEnum count = new BNdioCounterSelectEnum(COUNTER_SELECT);
  public static final BNdioCounterSelectEnum rate = new BNdioCounterSelectEnum(RATE_SELECT);
  
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNdioCounterSelectEnum.class);

  public static BNdioCounterSelectEnum make(int ordinal)
  {
    // Every member shares one range, so looking it up through count finds either member by
    // ordinal.
    return (BNdioCounterSelectEnum)count.getRange().get(ordinal);
  }
  
  public static BNdioCounterSelectEnum make(String tag)
  {
    return (BNdioCounterSelectEnum)count.getRange().get(tag);
  } 
  
  private BNdioCounterSelectEnum(int ordinal)
  {
    super(ordinal);
  }
  
}
