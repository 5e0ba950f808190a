// Stand-in for the modbus slave driver's device (com.tridium.modbusSlave): a modbus device that
// this station polls as a slave. It does no communication.
package com.tridium.modbusSlave;

import com.tridium.modbusCore.BModbusDevice;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BModbusSlaveDevice extends BModbusDevice
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BModbusSlaveDevice.class);
}
