// Stand-in for the controller driver's device folder (com.tridium.mcquay).
package com.tridium.mcquay;

import javax.baja.driver.BDeviceFolder;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BMcQuayDeviceFolder extends BDeviceFolder
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BMcQuayDeviceFolder.class);
}
