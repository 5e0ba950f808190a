/*
 * Loads a network holding one device into the Andover device manager and expects one table row. It
 * then reads the device controller's command array and compares it with the controller's own
 * command fields.
 */
package com.tridium.andoverAC256.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tridium.andoverAC256.BAndoverDevice;
import com.tridium.andoverAC256.BAndoverNetwork;

import java.util.Arrays;
import java.util.List;

import javax.baja.driver.ui.device.DeviceController;
import javax.baja.workbench.mgr.MgrController.IMgrCommand;

import org.junit.jupiter.api.Test;

/** The device manager lists the controllers and offers no match, quick match or new folder. */
class BAndoverDeviceManagerTest
{
  @Test
  void listsDevicesWithoutMatchOrNewFolder() throws Exception
  {
    BAndoverNetwork net = new BAndoverNetwork();
    net.add("ac256", new BAndoverDevice());
    BAndoverDeviceManager mgr = new BAndoverDeviceManager();
    mgr.loadValue(net);
    assertEquals(1, mgr.getModel().getTable().getModel().getRowCount());

    DeviceController c = (DeviceController)mgr.getController();
    List<IMgrCommand> cmds = Arrays.asList(c.getCommands());
    assertTrue(cmds.contains(c.newCommand));
    // One assertFalse covers match, quick match and new folder, so a failure does not say which of
    // them was present.
    assertFalse(cmds.contains(c.match) || cmds.contains(c.quickMatch) || cmds.contains(c.newFolder));
  }
}
