/*
 * Gives PUP devices a folder type of their own, so they can be grouped under the network.
 */
package com.tridium.aapup;

import javax.baja.driver.BDeviceFolder;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BPupDeviceFolder holds a group of devices.
 */
public class BPupDeviceFolder extends BDeviceFolder
{

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BPupDeviceFolder.class);

}
