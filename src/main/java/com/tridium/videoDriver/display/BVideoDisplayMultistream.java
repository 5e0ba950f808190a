/*
 * Builds the display's camera list by climbing from the parent display to its device system and
 * collecting the slot-path ord of each camera in that system's camera extension, in the order the
 * extension returns them.
 */
package com.tridium.videoDriver.display;

import com.tridium.videoDriver.BIVideoDeviceSystem;
import com.tridium.videoDriver.camera.BIVideoCamera;
import com.tridium.videoDriver.camera.BVideoPlaybackMultistream;

import javax.baja.naming.BOrd;
import javax.baja.naming.BOrdList;
import javax.baja.nre.util.Array;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BVideoDisplayMultistream
    extends BVideoPlaybackMultistream
{

  //region Type

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BVideoDisplayMultistream.class);

  //endregion Type

  @Override
  public BOrdList doGetAllCameras()
  {
    // Cast the parent to a display.
    BIVideoDisplay videoDisplay = (BIVideoDisplay) this.getParent();
    BIVideoDisplayDeviceExt displayDeviceExt = videoDisplay.getDisplayDeviceExt();
    // The display device extension's own parent is taken as the device system; any other parent
    // type makes this cast fail.
    BIVideoDeviceSystem videoDeviceSystem = (BIVideoDeviceSystem) displayDeviceExt.asObject().asComplex().getParent();
    BIVideoCamera[] cameras = videoDeviceSystem.getCameraExt().getAllCameras();
    Array<BOrd> cameraOrds = new Array<BOrd>(BOrd.class);
    for (int i = 0; i < cameras.length; i++)
    {
      cameraOrds.add(cameras[i].asObject().asComponent().getSlotPathOrd());
    }
    // With no cameras the resulting list is empty.
    return BOrdList.make(cameraOrds.trim());
  }


}
