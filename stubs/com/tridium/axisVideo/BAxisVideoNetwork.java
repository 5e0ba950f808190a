// Stand-in for the network of the old HTTP network-camera driver module (axisVideo, replaced by
// naxisVideo and not in this tree): it is here only so that an old station's bog can be read, for
// the driver upgrade wizard to turn it into a naxisVideo network (AxisUpgrade). It does not run.
package com.tridium.axisVideo;

import javax.baja.driver.BDeviceFolder;
import javax.baja.driver.BDeviceNetwork;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BAxisVideoNetwork
  extends BDeviceNetwork
{
  public Type getDeviceType() { return BAxisVideoCamera.TYPE; }
  public Type getDeviceFolderType() { return BDeviceFolder.TYPE; }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAxisVideoNetwork.class);
}
