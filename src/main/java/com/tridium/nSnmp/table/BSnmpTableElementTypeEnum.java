/*
 * Lists the four kinds of status value a table column can hold and turns the chosen kind into a
 * fresh value instance. createRow calls getInstance once per column to build each row slot.
 */
package com.tridium.nSnmp.table;

import javax.baja.status.BStatusBoolean;
import javax.baja.status.BStatusEnum;
import javax.baja.status.BStatusNumeric;
import javax.baja.status.BStatusString;
import javax.baja.status.BStatusValue;
import javax.baja.sys.BEnum;
import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BSnmpTableElementTypeEnum
 *
 */
public final class BSnmpTableElementTypeEnum
  extends BFrozenEnum
{

//region /*+------------ BEGIN BAJA AUTO GENERATED CODE ------------+*/
//@formatter:off

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  public static final int STATUS_NUMERIC = 0;
  public static final int STATUS_BOOLEAN = 1;
  public static final int STATUS_ENUM = 2;
  public static final int STATUS_STRING = 3;
  
  /**
   * Constants for ordinals 0 to 3; the make factories return these same instances from the enum's
   * range.
   */
  public static final BSnmpTableElementTypeEnum statusNumeric = new BSnmpTableElementTypeEnum(STATUS_NUMERIC);
  public static final BSnmpTableElementTypeEnum statusBoolean = new BSnmpTableElementTypeEnum(STATUS_BOOLEAN);
  public static final BSnmpTableElementTypeEnum statusEnum = new BSnmpTableElementTypeEnum(STATUS_ENUM);
  public static final BSnmpTableElementTypeEnum statusString = new BSnmpTableElementTypeEnum(STATUS_STRING);

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BSnmpTableElementTypeEnum.class);

////////////////////////////////////////////////////////////////
// Factory Methods
////////////////////////////////////////////////////////////////

  /** Factory method with ordinal. */
  public static BSnmpTableElementTypeEnum make(int ordinal)
  {
    // Looked up through statusNumeric's range, which covers all four constants.
    return (BSnmpTableElementTypeEnum)statusNumeric.getRange().get(ordinal, false);
  }
  
  /** Factory method with tag. */
  public static BSnmpTableElementTypeEnum make(String tag)
  {
    // Tag lookup goes through the same range as the ordinal form.
    return (BSnmpTableElementTypeEnum)statusNumeric.getRange().get(tag);
  }

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  private BSnmpTableElementTypeEnum(int ordinal) 
  { 
    super(ordinal);
  }

//@formatter:on
//endregion /*+------------ END BAJA AUTO GENERATED CODE --------------+*/

  public static final BEnum DEFAULT = statusNumeric;
  
  /**
   * Each call creates a new value through the status type's getInstance. Numeric, boolean and enum
   * ordinals map to their own types, and every other ordinal, STATUS_STRING included, falls
   * through to BStatusString.
   */
  public BStatusValue getInstance()
  {
    switch (getOrdinal())
    {
      case STATUS_NUMERIC: return (BStatusValue)BStatusNumeric.TYPE.getInstance();
      case STATUS_BOOLEAN: return (BStatusValue)BStatusBoolean.TYPE.getInstance();
      case STATUS_ENUM: return (BStatusValue)BStatusEnum.TYPE.getInstance();
    }
    return (BStatusValue)BStatusString.TYPE.getInstance();
  }
  
}
