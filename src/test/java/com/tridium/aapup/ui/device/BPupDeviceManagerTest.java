package com.tridium.aapup.ui.device;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tridium.aapup.BPupDevice;
import com.tridium.aapup.BPupNetwork;
import com.tridium.aapup.enums.BPupPeerTypeEnum;
import com.tridium.aapup.job.BPupDiscoverDevicesJob;
import com.tridium.aapup.job.BPupDiscoveryDevice;

import javax.baja.workbench.mgr.MgrController;

import org.junit.jupiter.api.Test;

/**
 * Behind the licence check (the network is not started): the devices the discovery job reports
 * become learn rows, and Add makes devices of them with their unit numbers.
 */
class BPupDeviceManagerTest
{
  @Test
  void learnedDevicesAreListedAndAdded() throws Exception
  {
    BPupNetwork net = new BPupNetwork();
    BPupDeviceManager mgr = new BPupDeviceManager();
    mgr.loadValue(net);
    BPupDiscoverDevicesJob job = new BPupDiscoverDevicesJob();
    mgr.getLearn().setJob(job);

    job.fireDeviceLearned(new BPupDiscoveryDevice(2, 7, 12, "AHU", BPupPeerTypeEnum.DEFAULT, false));
    job.fireDeviceLearned(new BPupDiscoveryDevice(5, 3, 40, "VAV", BPupPeerTypeEnum.DEFAULT, true));
    assertEquals(2, mgr.getLearn().getTable().getModel().getRowCount());

    mgr.getLearn().getTable().getSelection().select(1);
    mgr.getController().doAdd(MgrController.quickContext);
    BPupDevice[] devs = net.getChildren(BPupDevice.class);
    assertEquals(1, devs.length);
    assertEquals(5, devs[0].getUnitNumber());
    assertEquals(40, devs[0].getControllerType());
    assertEquals(1, mgr.getModel().getTable().getModel().getRowCount());
  }

  @Test
  void pickingALearnedDeviceInLearnModeEnablesAdd() throws Exception
  {
    BPupDeviceManager mgr = new BPupDeviceManager();
    mgr.loadValue(new BPupNetwork());
    BPupDiscoverDevicesJob job = new BPupDiscoverDevicesJob();
    mgr.getLearn().setJob(job);
    mgr.getController().learnMode.setSelected(true);
    job.fireDeviceLearned(new BPupDiscoveryDevice(2, 7, 12, "AHU", BPupPeerTypeEnum.DEFAULT, false));
    assertFalse(mgr.getController().add.isEnabled());

    mgr.getLearn().getTable().getSelection().select(0);
    assertTrue(mgr.getController().add.isEnabled());
  }
}
