package com.tridium.videoDriver.display;

import javax.baja.sys.BInterface;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * A location groups video displays. The same display may be returned by both a location and its
 * display device extension.
 */
public interface BIVideoLocation
    extends BInterface
{

  /**
   * Returns the videoDisplays connected to this location.
   */
  public BIVideoDisplay[] getAllDisplays();

  /** Type for this interface.  Note that it's an interface, not a class! */
  public static final Type TYPE = Sys.loadType(BIVideoLocation.class);

}
