// Stand-in for the HTTP network-camera driver's network (com.tridium.naxisVideo, not in this tree):
// the camera network with its HTTP settings and comm (requests to the cameras go through hcomm())
// and the camera event receiver.
package com.tridium.naxisVideo;

import com.tridium.naxisVideo.comm.BAxisVideoEventsReceiver;
import com.tridium.ndriver.BNNetwork;
import com.tridium.ndriver.comm.http.HttpComm;
import com.tridium.ndriver.datatypes.BHttpCommConfig;
import com.tridium.videoDriver.BIVideoNetwork;

import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BAxisVideoNetwork
  extends BNNetwork
  implements BIVideoNetwork
{
  public static final Property httpConfig = newProperty(0, new BHttpCommConfig(), null);
  public BHttpCommConfig getHttpConfig() { return (BHttpCommConfig)get(httpConfig); }

  public static final Property eventReceiver = newProperty(0, new BAxisVideoEventsReceiver(), null);
  public BAxisVideoEventsReceiver getEventReceiver() { return (BAxisVideoEventsReceiver)get(eventReceiver); }

  /** The driver's licence feature: the stand-in licence manager refuses it, so the network faults at start. */
  public javax.baja.license.Feature getLicenseFeature() { return Sys.getLicenseManager().getFeature("tridium", "naxisVideo"); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAxisVideoNetwork.class);

  public Type getDeviceType() { return BAxisVideoCamera.TYPE; }
  public Type getDeviceFolderType() { return BAxisVideoDeviceFolder.TYPE; }

  /** The comm the cameras' HTTP requests go through. */
  public HttpComm hcomm() { return hcomm; }

  private final HttpComm hcomm = new HttpComm();
}
