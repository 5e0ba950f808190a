// Stand-in for the modbus drivers' proxy extension interface (com.tridium.modbusCore.point): a boolean proxy extension: the bit table it reads.
package com.tridium.modbusCore.point;

import com.tridium.modbusCore.enums.*;

public interface BIModbusBooleanProxyExt
{
  BStatusTypeEnum getStatusType();
  void setStatusType(BStatusTypeEnum v);
}
