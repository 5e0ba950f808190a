/*
 * Point folder type used to group proxy points under a PUP device.
 */
package com.tridium.aapup.point;

import javax.baja.driver.point.BPointFolder;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BPupPointFolder
  extends BPointFolder
{
////////////////////////////////////////////////////////////////
// BObject
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  /**
   * This is the type that BPupPointDeviceExt.getPointFolderType returns.
   */
  public static final Type TYPE = Sys.loadType(BPupPointFolder.class);

}
