// Stand-in for the modbus drivers' enum (com.tridium.modbusCore.enums): how a numeric value is held in registers: a 16-bit integer in one register, a 32-bit long or float in two.
package com.tridium.modbusCore.enums;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BDataTypeEnum extends BFrozenEnum
{
  public static final int INTEGERTYPE = 0;
  public static final int LONGTYPE = 1;
  public static final int FLOATTYPE = 2;

  public static final BDataTypeEnum integerType = new BDataTypeEnum(INTEGERTYPE);
  public static final BDataTypeEnum longType = new BDataTypeEnum(LONGTYPE);
  public static final BDataTypeEnum floatType = new BDataTypeEnum(FLOATTYPE);

  public static final BDataTypeEnum DEFAULT = integerType;

  public static BDataTypeEnum make(int ordinal) { return (BDataTypeEnum)integerType.getRange().get(ordinal, false); }

  private BDataTypeEnum(int ordinal) { super(ordinal); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDataTypeEnum.class);
}
