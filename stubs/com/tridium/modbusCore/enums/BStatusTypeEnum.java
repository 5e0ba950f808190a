// Stand-in for the modbus drivers' enum (com.tridium.modbusCore.enums): the bit table a boolean is read from.
package com.tridium.modbusCore.enums;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BStatusTypeEnum extends BFrozenEnum
{
  public static final int COIL = 0;
  public static final int INPUT = 1;

  public static final BStatusTypeEnum coil = new BStatusTypeEnum(COIL);
  public static final BStatusTypeEnum input = new BStatusTypeEnum(INPUT);

  public static final BStatusTypeEnum DEFAULT = coil;

  public static BStatusTypeEnum make(int ordinal) { return (BStatusTypeEnum)coil.getRange().get(ordinal, false); }

  private BStatusTypeEnum(int ordinal) { super(ordinal); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BStatusTypeEnum.class);
}
