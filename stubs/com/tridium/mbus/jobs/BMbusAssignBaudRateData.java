// Stand-in for the metering-bus driver's baud rate assignment: the new rate and the meters it goes to (com.tridium.mbus.jobs.BMbusAssignBaudRateData).
package com.tridium.mbus.jobs;

import com.tridium.mbus.BMbusDevice;
import com.tridium.mbus.enums.BMbusBaudRate;

import javax.baja.sys.BStruct;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BMbusAssignBaudRateData extends BStruct
{
  public static final Property baudRate = newProperty(0, BMbusBaudRate.baud2400, null);
  public BMbusBaudRate getBaudRate() { return (BMbusBaudRate)get(baudRate); }

  public BMbusAssignBaudRateData() {}

  public BMbusAssignBaudRateData(BMbusBaudRate rate, BMbusDevice[] devices)
  {
    set(baudRate, rate, null);
    this.devices = devices;
  }

  public BMbusDevice[] getDevices() { return devices; }

  private BMbusDevice[] devices = new BMbusDevice[0];

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BMbusAssignBaudRateData.class);
}
