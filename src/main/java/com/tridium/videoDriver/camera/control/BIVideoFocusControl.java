package com.tridium.videoDriver.camera.control;

import com.tridium.videoDriver.enums.BVideoFocusEnum;

import javax.baja.sys.BInterface;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BIVideoFocusControl is implemented by components that control the
 * focus of a video camera.
 */
public interface BIVideoFocusControl
    extends BInterface
{
  /**
   * Returns true if and only if focus is enabled for a video camera.
   *
   * @return true if focus is enabled.
   */
  public boolean isFocusEnabled();

  /**
   * Initiates a focus parameters setting to be sent to a video 
   * camera.
   * 
   * @param focus focus parameters object to be set on camera.
   */
  public void focusControl(BVideoFocusEnum focus);

  /** Type for this interface.  Note that it's an interface, not a class! */
  public static final Type TYPE = Sys.loadType(BIVideoFocusControl.class);
}
