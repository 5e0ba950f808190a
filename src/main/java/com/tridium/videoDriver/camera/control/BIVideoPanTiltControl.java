package com.tridium.videoDriver.camera.control;

import com.tridium.videoDriver.enums.BVideoPanTiltEnum;

import javax.baja.sys.BInterface;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BIVideoPanTiltControl is implemented by components that control the
 * pan/tilt of a video camera.
 */
public interface BIVideoPanTiltControl
    extends BInterface
{
  /**
   * Returns true if and only if pan/tilt is enabled for a video camera.
   *
   * @return true if pan/tilt is enabled.
   */
  public boolean isPanTiltEnabled();

  /**
   * Initiates a pan/tilt parameters setting to be sent to a video 
   * camera.
   * 
   * @param pt pan/tilt parameters object to be set on camera.
   */
  public void move(BVideoPanTiltEnum pt);

  /** Type for this interface.  Note that it's an interface, not a class! */
  public static final Type TYPE = Sys.loadType(BIVideoPanTiltControl.class);
}
