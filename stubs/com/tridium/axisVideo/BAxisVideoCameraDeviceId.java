// Stand-in for the camera id of the old HTTP network-camera driver module (axisVideo, not in this
// tree), for reading an old station's bog only (see BAxisVideoNetwork): its description and address.
package com.tridium.axisVideo;

import javax.baja.sys.BStruct;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BAxisVideoCameraDeviceId
  extends BStruct
{
  public static final Property description = newProperty(0, "", null);
  public static final Property urlAddress = newProperty(0, "", null);

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAxisVideoCameraDeviceId.class);
}
