package com.tridium.videoDriver.display;

import javax.baja.naming.BOrd;
import javax.baja.naming.SlotPath;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BInterface;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * A video display that can switch layouts, map cameras onto segments and jump playback to a time.
 * It also exposes the device extension that owns it and a live multistream.
 */
public interface BIVideoDisplay
    extends BInterface
{

  /**
   * Returns the SlotPath of this display.
   */
  public SlotPath getSlotPath();

  /**
   * Gets the display's live stream.
   */
  public BVideoDisplayMultistream getVideoDisplayMultistream();

  /**
   * Gets the extension for the BVideoDisplayDevice that manages the display,
   * for media views, or navigating the user to other videoDisplays
   */
  public BIVideoDisplayDeviceExt getDisplayDeviceExt();

  /**
   * If display is in playback, sets the segments to the given playback time.
   * If not, then does nothing.
   * @param time
   */
   public void gotoPlaybackTime(BAbsTime time);

  /**
   * Switches the display to a new layout. This can translate to multiple
   * segments in the case of a cluster display.
   * @param pvlLayout
   */
  public void switchToLayout(BIVideoDisplayLayout pvlLayout);

  /**
   * Maps a list of cameras to a layout, switching the display to that layout.
   * @param cameras
   * @param pvlLayout
   */
  public void mapCamerasToLayout(BOrd[] cameras, BIVideoDisplayLayout pvlLayout);

  /**
   * Maps a list of cameras to the current layout
   * @param cameras
   */
  public void mapCamerasToCurrentLayout(BOrd[] cameras);

  /**
   * Gets the current layout of the screen.
   */
  public BIVideoDisplayLayout getCurrentLayout();

 
  /** Type for this interface.  Note that it's an interface, not a class! */
  public static final Type TYPE = Sys.loadType(BIVideoDisplay.class);

}
