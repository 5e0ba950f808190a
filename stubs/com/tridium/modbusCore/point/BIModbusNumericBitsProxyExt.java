// Stand-in for the modbus drivers' proxy extension interface (com.tridium.modbusCore.point): a numeric proxy extension of a run of bits of a register.
package com.tridium.modbusCore.point;

import com.tridium.modbusCore.enums.*;

public interface BIModbusNumericBitsProxyExt
{
  BRegisterTypeEnum getRegType();
  void setRegType(BRegisterTypeEnum v);
  int getBeginningBit();
  void setBeginningBit(int v);
  int getNumberOfBits();
  void setNumberOfBits(int v);
}
