package com.tridium.videoDriver.camera.control;

import com.tridium.videoDriver.enums.BVideoIrisEnum;

import javax.baja.sys.BInterface;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BIVideoIrisControl is implemented by components that control the
 * iris of a video camera.
 */
public interface BIVideoIrisControl
    extends BInterface
{
  /**
   * Returns true if and only if iris is enabled for a video camera.
   *
   * @return true if iris is enabled.
   */
  public boolean isIrisEnabled();

  /**
   * Initiates an iris parameters setting to be sent to a video 
   * camera.
   * 
   * @param iris iris parameters object to be set on camera.
   */
  public void irisControl(BVideoIrisEnum iris);

  /** Type for this interface.  Note that it's an interface, not a class! */
  public static final Type TYPE = Sys.loadType(BIVideoIrisControl.class);
}
