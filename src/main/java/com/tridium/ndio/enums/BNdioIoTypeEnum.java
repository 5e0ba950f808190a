/*
 * A frozen enum of I/O channel kinds with members at ordinals 0, 2 and 3; no member holds ordinal
 * 1. The point discovery job tags each entry with one of these, and point entries compare them by
 * reference.
 */
package com.tridium.ndio.enums;

import com.tridium.platNdio.NdioPlatformServiceConstants;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BNdioIoTypeEnum extends BFrozenEnum implements NdioPlatformServiceConstants
{

  public static final int UNIVERSAL_INPUT = 0;
  public static final int ANALOG_OUTPUT = 2;
  public static final int BOOLEAN_OUTPUT = 3;
  
  public static final BNdioIoTypeEnum universalInput = new BNdioIoTypeEnum(UNIVERSAL_INPUT);
  public static final BNdioIoTypeEnum analogOutput = new BNdioIoTypeEnum(ANALOG_OUTPUT);
  public static final BNdioIoTypeEnum booleanOutput = new BNdioIoTypeEnum(BOOLEAN_OUTPUT);
  
  
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNdioIoTypeEnum.class);

  public static BNdioIoTypeEnum make(int ordinal)
  {
    // The range holds only ordinals 0, 2 and 3, so those are the values with a member here.
    return (BNdioIoTypeEnum)universalInput.getRange().get(ordinal);
  }
  
  public static BNdioIoTypeEnum make(String tag)
  {
    return (BNdioIoTypeEnum)universalInput.getRange().get(tag);
  } 
  
  private BNdioIoTypeEnum(int ordinal)
  {
    super(ordinal);
  }
}
