package com.tridium.ndio;

import javax.baja.driver.ping.BIPingable;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Implemented by pingable devices that can report that a reboot
 * condition has been met.
 */
public interface BINdioRebootable extends BIPingable
{

  /**
   * Returns true once the device has seen a condition that calls for a reboot.
   */
  public boolean getRebootConditionMet();

  Type TYPE = Sys.loadType(BINdioRebootable.class);
}
