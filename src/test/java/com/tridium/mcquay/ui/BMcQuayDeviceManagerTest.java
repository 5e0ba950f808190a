/*
 * Loads a McQuay network holding one device and one device folder into its device manager, checks
 * the row count and the device's line in the tree string, then runs New and checks that the
 * network gained a device and the table gained a row.
 */
package com.tridium.mcquay.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tridium.mcquay.BMcQuayDevice;
import com.tridium.mcquay.BMcQuayDeviceFolder;
import com.tridium.mcquay.BMcQuayNetwork;

import javax.baja.sys.Sys;
import javax.baja.ui.table.TableModel;

import org.junit.jupiter.api.Test;

/** The device manager lists the network's devices and folders with their addresses; New adds a device. */
class BMcQuayDeviceManagerTest
{
  @Test
  void listsDevicesAndNewAddsOne() throws Exception
  {
    BMcQuayNetwork net = new BMcQuayNetwork();
    Sys.getStation().getDrivers().add("mcqDevMgr", net);
    BMcQuayDevice dev = new BMcQuayDevice();
    dev.setMasterNodeL2Addr(3);
    net.add("dev1", dev);
    net.add("floor", new BMcQuayDeviceFolder());

    BMcQuayDeviceManager mgr = new BMcQuayDeviceManager();
    mgr.loadValue(net);
    TableModel rows = mgr.getModel().getTable().getModel();
    // Two rows: the device and the folder.
    assertEquals(2, rows.getRowCount());
    // The line shows the device's slot path and the master node L2 address 3 set above.
    assertTrue(mgr.toTreeString().contains("| dev1 |  | slot:/Drivers/mcqDevMgr/dev1 | 3 | 0 | McQuayDevice |"), mgr.toTreeString());

    mgr.getController().newCommand.invoke();
    // New adds one row, giving three, and one device, giving two.
    assertEquals(3, rows.getRowCount());
    assertEquals(2, net.getChildren(BMcQuayDevice.class).length);
  }
}
