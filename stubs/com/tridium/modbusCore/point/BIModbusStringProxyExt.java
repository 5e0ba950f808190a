// Stand-in for the modbus drivers' proxy extension interface (com.tridium.modbusCore.point): a string proxy extension: how many registers the string takes.
package com.tridium.modbusCore.point;

import com.tridium.modbusCore.enums.*;

public interface BIModbusStringProxyExt
{
  int getNumberRegisters();
  void setNumberRegisters(int v);
}
