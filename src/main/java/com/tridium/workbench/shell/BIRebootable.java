package com.tridium.workbench.shell;

import javax.baja.sys.BInterface;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BIRebootable is the interface implemented by any BComponents that 
 * require some special handling if the station they belong to is being
 * rebooted.
 *
 */
public interface BIRebootable extends BInterface
{
  /**
   * Returns true if the station is being rebooted.
   */
  public boolean isRebooting();

// Type /////////////////////////////////////////////////////////////

  public static final Type TYPE = Sys.loadType(BIRebootable.class);
                                                                            
///////////////////////////////////////////////////////////////
// End BIRebootable
///////////////////////////////////////////////////////////////
}
