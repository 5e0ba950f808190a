package com.tridium.modbusSlave.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.tridium.modbusSlave.BModbusSlaveDevice;

import javax.baja.sys.Sys;
import javax.baja.driver.BDeviceFolder;

import org.junit.jupiter.api.Test;

/** New in the slave device manager makes a slave device, listed as a row. */
class BModbusSlaveDeviceManagerTest
{
  @Test
  void newMakesASlaveDevice() throws Exception
  {
    BDeviceFolder net = new BDeviceFolder();
    Sys.getStation().getDrivers().add("modbusSlaveDevMgr", net);
    BModbusSlaveDeviceManager mgr = new BModbusSlaveDeviceManager();
    mgr.loadValue(net);

    mgr.getController().newCommand.invoke();
    assertEquals(1, net.getChildren(BModbusSlaveDevice.class).length);
    assertEquals(1, mgr.getModel().getTable().getModel().getRowCount());
  }
}
