// Stand-in for the modbus drivers' proxy extension interface (com.tridium.modbusCore.point): a numeric proxy extension: its register table and data type.
package com.tridium.modbusCore.point;

import com.tridium.modbusCore.enums.*;

public interface BIModbusNumericProxyExt
{
  BRegisterTypeEnum getRegType();
  void setRegType(BRegisterTypeEnum v);
  BDataTypeEnum getDataType();
  void setDataType(BDataTypeEnum v);
}
