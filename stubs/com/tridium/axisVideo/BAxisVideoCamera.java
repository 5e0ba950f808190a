// Stand-in for the camera of the old HTTP network-camera driver module (axisVideo, not in this tree),
// for reading an old station's bog only (see BAxisVideoNetwork): the slots that the upgrade to
// naxisVideo (AxisUpgrade) reads. The communicator (credentials, RTSP use and credentials, host name,
// ports) and the ping parameters (the camera's supports* flags) hold their values as the bog gives
// them, by slot name.
package com.tridium.axisVideo;

import javax.baja.driver.BDevice;
import javax.baja.sys.BComponent;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BAxisVideoCamera
  extends BDevice
{
  public static final Property deviceId = newProperty(0, new BAxisVideoCameraDeviceId(), null);
  public static final Property communicator = newProperty(0, new BComponent(), null);
  public static final Property pingParameters = newProperty(0, new BComponent(), null);

  public Type getNetworkType() { return BAxisVideoNetwork.TYPE; }

  /** The old driver does not run here: the driver upgrade wizard makes its network a naxisVideo one. */
  public void doPing() { pingFail("the axisVideo driver does not run: upgrade its network to naxisVideo"); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAxisVideoCamera.class);
}
