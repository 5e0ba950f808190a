/*
 * Combines the basic camera interface with pan/tilt, zoom and move-to-preset controls, so a
 * steerable camera can be handled through one type.
 */
package com.tridium.videoDriver.camera;

import com.tridium.videoDriver.camera.control.BIVideoMoveToPresetControl;
import com.tridium.videoDriver.camera.control.BIVideoPanTiltControl;
import com.tridium.videoDriver.camera.control.BIVideoZoomControl;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Adds no methods of its own; everything comes from the four extended interfaces.
 */
public interface BIVideoPtzCamera
  extends BIVideoCamera, 
          BIVideoPanTiltControl, 
          BIVideoZoomControl, 
          BIVideoMoveToPresetControl
{
  /**
   * Get the interface type.
   */
  public static final Type TYPE = Sys.loadType(BIVideoPtzCamera.class);
}
