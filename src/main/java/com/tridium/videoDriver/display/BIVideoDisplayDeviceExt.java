package com.tridium.videoDriver.display;

import javax.baja.naming.SlotPath;
import javax.baja.sys.BInterface;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Extension of a video display device.
 *
 * The Interface gives a method to the display device that gets the
 * displays. It also gets the locations.
 */
public interface BIVideoDisplayDeviceExt
    extends BInterface
{
 /**
  * Gets the slot path of the display device extension.
  */
  public SlotPath getSlotPath();

  /**
  * Returns all the displays attached this videoDisplay
  */
  public BIVideoDisplay[] getAllDisplays();

  /**
   * Returns all the locations associated with this videoDisplay.
   */
   public BIVideoLocation[] getAllLocations();



  /** Type for this interface.  Note that it's an interface, not a class! */
  public static final Type TYPE = Sys.loadType(BIVideoDisplayDeviceExt.class);

}
