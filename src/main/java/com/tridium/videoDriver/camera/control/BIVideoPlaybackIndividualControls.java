package com.tridium.videoDriver.camera.control;

import javax.baja.sys.BInterface;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BIVideoPlaybackIndividualControls is implemented by components that
 * provide the ability of playback for device Video Modules. It provides
 * methods for establishing which playback controls are enabled for a
 * given module.
 *
 */
public interface BIVideoPlaybackIndividualControls
    extends BInterface
{
  /**
   * Determine whether or not the fast forward control is enabled.
   *
   * @return Is the fast forward playback control enabled?
   */
  public boolean isFastForwardEnabled();

  /**
   * Determine whether or not the fast rewind control is enabled.
   *
   * @return Is the fast rewind playback control enabled?
   */
  public boolean isFastRewindEnabled();

  /**
   * Determine whether or not the slow forward control is enabled.
   *
   * @return Is the slow forward playback control enabled?
   */
  public boolean isSlowForwardEnabled();

  /**
   * Determine whether or not the slow rewind control is enabled.
   *
   * @return Is the slow rewind playback control enabled?
   */
  public boolean isSlowRewindEnabled();

  /**
   * Determine whether or not the pause control is enabled.
   *
   * @return Is the pause playback control enabled?
   */
  public boolean isPauseEnabled();

  /** Type for this interface.  Note that it's an interface, not a class! */
  public static final Type TYPE = Sys.loadType(BIVideoPlaybackIndividualControls.class);
}
