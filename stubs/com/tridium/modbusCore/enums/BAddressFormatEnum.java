// Stand-in for the modbus drivers' enum (com.tridium.modbusCore.enums): how a data address is written: modbus (0xxxx coils, 1xxxx inputs, 3xxxx input registers, 4xxxx holding registers, from 1), decimal or hex.
package com.tridium.modbusCore.enums;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BAddressFormatEnum extends BFrozenEnum
{
  public static final int MODBUS = 0;
  public static final int DECIMAL = 1;
  public static final int HEX = 2;

  public static final BAddressFormatEnum modbus = new BAddressFormatEnum(MODBUS);
  public static final BAddressFormatEnum decimal = new BAddressFormatEnum(DECIMAL);
  public static final BAddressFormatEnum hex = new BAddressFormatEnum(HEX);

  public static final BAddressFormatEnum DEFAULT = modbus;

  public static BAddressFormatEnum make(int ordinal) { return (BAddressFormatEnum)modbus.getRange().get(ordinal, false); }

  private BAddressFormatEnum(int ordinal) { super(ordinal); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAddressFormatEnum.class);
}
