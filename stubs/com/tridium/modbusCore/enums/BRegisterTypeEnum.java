// Stand-in for the modbus drivers' enum (com.tridium.modbusCore.enums): the register table a value is read from.
package com.tridium.modbusCore.enums;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BRegisterTypeEnum extends BFrozenEnum
{
  public static final int HOLDING = 0;
  public static final int INPUT = 1;

  public static final BRegisterTypeEnum holding = new BRegisterTypeEnum(HOLDING);
  public static final BRegisterTypeEnum input = new BRegisterTypeEnum(INPUT);

  public static final BRegisterTypeEnum DEFAULT = holding;

  public static BRegisterTypeEnum make(int ordinal) { return (BRegisterTypeEnum)holding.getRange().get(ordinal, false); }

  private BRegisterTypeEnum(int ordinal) { super(ordinal); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BRegisterTypeEnum.class);
}
