// Stand-in for the modbus drivers' proxy extension interface (com.tridium.modbusCore.point): a proxy extension of one bit of a register.
package com.tridium.modbusCore.point;

import com.tridium.modbusCore.enums.*;

public interface BIModbusRegisterBitProxyExt
{
  BRegisterTypeEnum getRegType();
  void setRegType(BRegisterTypeEnum v);
  int getBitNumber();
  void setBitNumber(int v);
}
