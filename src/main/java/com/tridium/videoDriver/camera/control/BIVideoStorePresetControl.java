package com.tridium.videoDriver.camera.control;

import javax.baja.sys.Action;
import javax.baja.sys.BInterface;
import javax.baja.sys.BValue;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Implemented by any component that manages a set of store presets for a
 * BIVideoCamera.
 *
 */
public interface BIVideoStorePresetControl
    extends BInterface
{
  /**
   * Returns true if and only if store preset is enabled for a 
   * video camera.
   *
   * @return true if store preset is enabled.
   */
  public boolean isStorePresetEnabled();

  /**
   * Returns the Action that stores a preset on the camera, so callers can invoke or show it as a
   * framework action rather than calling storePreset directly.
   */
  public Action getStorePresetAction();

  /**
   * Initiates store preset to be sent to a video 
   * camera.
   * 
   * @param preset name to be used with Store Preset command
   */
  public void storePreset(BValue preset);

  /** Type for this interface.  Note that it's an interface, not a class! */
  public static final Type TYPE = Sys.loadType(BIVideoStorePresetControl.class);
}
