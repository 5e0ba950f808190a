package com.tridium.videoDriver.display;

import javax.baja.sys.BInterface;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * A layout of the segments of a video display.
 */
public interface BIVideoDisplayLayout 
    extends BInterface
{

  /**
   * Gets the layout containing this single segment, but minimized so that this
   * segment occupies all of the display.
   */
  public BIVideoDisplayLayout getSingleSegmentLayout();

  /**
   * Gets the number of video display segments associated with
   * this video display layout.
   *
   * @return number of video display segments
   */
  public int getNumberOfSegments();

  /** Type for this interface.  Note that it's an interface, not a class! */
  public static final Type TYPE = Sys.loadType(BIVideoDisplayLayout.class);


}
