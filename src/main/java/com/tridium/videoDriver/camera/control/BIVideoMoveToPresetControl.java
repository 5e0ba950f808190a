package com.tridium.videoDriver.camera.control;

import javax.baja.sys.Action;
import javax.baja.sys.BInterface;
import javax.baja.sys.BValue;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Implemented by any component that manages a set of move to presets for a
 * BIVideoCamera.
 *
 */
public interface BIVideoMoveToPresetControl
    extends BInterface
{
  /**
   * Returns true if and only if move to preset is enabled for a 
   * video camera.
   *
   * @return true if move to preset is enabled.
   */
  public boolean isMoveToPresetEnabled();

  /**
   * Returns the Action that carries out a move to preset on the camera, so callers can invoke or
   * show it as a framework action rather than calling moveToPreset directly.
   */
  public Action getMoveToPresetAction();

  /**
   * Initiates a move to preset to be sent to a video 
   * camera.
   * 
   * @param preset name to be used with Move2Preset command
   */
  public void moveToPreset(BValue preset);

  /** Type for this interface.  Note that it's an interface, not a class! */
  public static final Type TYPE = Sys.loadType(BIVideoMoveToPresetControl.class);
}
