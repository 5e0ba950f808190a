/*
 * Saves and restores the manager's view state. After the base behaviour runs, a DDF device manager
 * also has its extra state saved or restored through DdfMgrStateUtil.
 */
package com.tridium.ddf.ui.device;

import com.tridium.ddf.ui.DdfMgrStateUtil;

import javax.baja.driver.ui.device.DeviceState;
import javax.baja.workbench.mgr.BAbstractManager;

/**
 * DdfDeviceState - views state of the manager.
 */
public class DdfDeviceState
    extends DeviceState
{
  protected void restoreForType(BAbstractManager manager)
  {
    super.restoreForType(manager);

    if (manager instanceof BDdfDeviceManager)
    {
      DdfMgrStateUtil.restoreState((BDdfDeviceManager)manager);
    }
  }

  protected void saveForType(BAbstractManager manager)
  {
    super.saveForType(manager);

    if (manager instanceof BDdfDeviceManager)
    {
      DdfMgrStateUtil.saveState((BDdfDeviceManager)manager);
    }
  }
}
