package com.tridium.obix.driver.ui;

import javax.baja.driver.ui.device.DeviceController;

/**
ObixClientController is used on the manager 
to provide custom controller behavior.
*
 */
public class ObixClientController
  extends DeviceController
{

  /**
   * Adds nothing to DeviceController.
   */
  public ObixClientController(BObixClientManager mgr)
  {
    super(mgr);
  }

}
