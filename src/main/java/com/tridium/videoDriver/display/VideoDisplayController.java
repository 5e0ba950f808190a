package com.tridium.videoDriver.display;

import java.util.logging.Logger;

import javax.baja.naming.BOrd;

/**
 * The VideoDisplayController is responsible for abstracting high level commands
 * executed upon the physical display. This class defines a method of
 * switching the display to a desired layout and of mapping cameras to a
 * layout.
 */
public abstract class VideoDisplayController
{

  /**
   * Subclasses turn layout and camera-mapping commands into calls on the physical display, and
   * this base class keeps the display they act on.
   */
  protected VideoDisplayController(BIVideoDisplay display)
  {
    this.display = display;
  }

  /**
   * Switches the display to a new layout. This can translate to multiple
   * segments in the case of a cluster display.
   * @param pvlLayout
   */
  public abstract void switchDisplayToLayout(BIVideoDisplayLayout pvlLayout);

  /**
   * Maps a list of cameras to a layout, switching the display to that layout.
   * @param cameras
   * @param pvlLayout
   */
  public abstract void mapCamerasToLayout(BOrd[] cameras, BIVideoDisplayLayout pvlLayout);

  /**
   * One logger name is shared by all controller subclasses, so their output appears under a single
   * category.
   */
  protected final Logger log = Logger.getLogger("videoDriver.VideoDisplayController");

  /**
   * Set once by the constructor. Subclasses read it to reach the display they drive.
   */
  protected BIVideoDisplay display;

}
