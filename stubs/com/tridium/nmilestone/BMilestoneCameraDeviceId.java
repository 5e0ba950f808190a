// Stand-in for the video-management-server camera driver (com.tridium.nmilestone, not in this tree):
// how a camera is identified on its server: its camera id and GUID.
package com.tridium.nmilestone;

import com.tridium.nvideo.datatypes.BVideoDeviceId;

import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BMilestoneCameraDeviceId
  extends BVideoDeviceId
{
  public static final Property cameraId = newProperty(0, -1, null);
  public int getCameraId() { return getInt(cameraId); }
  public void setCameraId(int v) { setInt(cameraId, v, null); }

  public static final Property cameraGuid = newProperty(0, "", null);
  public String getCameraGuid() { return getString(cameraGuid); }
  public void setCameraGuid(String v) { setString(cameraGuid, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BMilestoneCameraDeviceId.class);
}
