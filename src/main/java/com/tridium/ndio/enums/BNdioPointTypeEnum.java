/*
 * A frozen enum of six point kinds, ordinals 0 through 5, covering boolean, counter, resistive and
 * voltage inputs and boolean and voltage outputs. The constants give the ordinals, each static
 * instance wraps one, and the make methods return the shared instance for an ordinal or a tag.
 */
package com.tridium.ndio.enums;

import com.tridium.ndio.NdioConstants;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BNdioPointTypeEnum extends BFrozenEnum implements NdioConstants
{

  /**
   * Each constant is the ordinal of the instance of the same name below, and make(int) finds
   * instances by this number.
   */
  public static final int BOOLEAN_INPUT         = 0;
  public static final int COUNTER_INPUT         = 1;
  public static final int RESISTIVE_INPUT       = 2;
  public static final int VOLTAGE_INPUT         = 3;
  public static final int BOOLEAN_OUTPUT        = 4;
  public static final int VOLTAGE_OUTPUT        = 5;

  public static final BNdioPointTypeEnum booleanInput = new BNdioPointTypeEnum(BOOLEAN_INPUT);
  public static final BNdioPointTypeEnum counterInput = new BNdioPointTypeEnum(COUNTER_INPUT);
  public static final BNdioPointTypeEnum resistiveInput = new BNdioPointTypeEnum(RESISTIVE_INPUT);
  public static final BNdioPointTypeEnum voltageInput = new BNdioPointTypeEnum(VOLTAGE_INPUT);  
  public static final BNdioPointTypeEnum booleanOutput = new BNdioPointTypeEnum(BOOLEAN_OUTPUT);
  public static final BNdioPointTypeEnum voltageOutput = new BNdioPointTypeEnum(VOLTAGE_OUTPUT);
  
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNdioPointTypeEnum.class);

  public static BNdioPointTypeEnum make(int ordinal)
  {
    return (BNdioPointTypeEnum)booleanInput.getRange().get(ordinal);
  }
  
  public static BNdioPointTypeEnum make(String tag)
  {
    return (BNdioPointTypeEnum)booleanInput.getRange().get(tag);
  } 
  
  private BNdioPointTypeEnum(int ordinal)
  {
    super(ordinal);
  }
}
