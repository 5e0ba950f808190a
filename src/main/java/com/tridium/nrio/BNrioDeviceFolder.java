/*
 * Device folder type for grouping Nrio devices; it adds no behavior to BDeviceFolder and only
 * supplies its own Type through getType and TYPE.
 */
package com.tridium.nrio;

import javax.baja.driver.BDeviceFolder;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Folder for organizing Nrio devices.
 */

public class BNrioDeviceFolder extends BDeviceFolder
{
////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @Override
public Type getType() { return TYPE; }
  
  public static final Type TYPE = Sys.loadType(BNrioDeviceFolder.class);
}
