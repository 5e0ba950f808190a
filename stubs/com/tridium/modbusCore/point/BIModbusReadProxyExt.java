// Stand-in for the modbus drivers' proxy extension interface (com.tridium.modbusCore.point): a proxy extension that reads: where its value comes from.
package com.tridium.modbusCore.point;

import com.tridium.modbusCore.enums.*;

public interface BIModbusReadProxyExt
{
  int getAbsoluteAddress();
  String getDataSource();
}
