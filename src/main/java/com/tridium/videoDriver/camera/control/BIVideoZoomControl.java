package com.tridium.videoDriver.camera.control;

import com.tridium.videoDriver.enums.BVideoZoomEnum;

import javax.baja.sys.BInterface;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BIVideoZoomControl is implemented by components that control the
 * zoom of a video camera.
 */
public interface BIVideoZoomControl
    extends BInterface
{
  /**
   * Returns true if and only if zoom is enabled for a video camera.
   *
   * @return true if zoom is enabled.
   */
  public boolean isZoomEnabled();

  /**
   * Initiates a zoom parameters setting to be sent to a video camera.
   * 
   * @param zoom zoom parameters object to be set on camera.
   */
  public void zoom(BVideoZoomEnum zoom);

  /** Type for this interface.  Note that it's an interface, not a class! */
  public static final Type TYPE = Sys.loadType(BIVideoZoomControl.class);
}
