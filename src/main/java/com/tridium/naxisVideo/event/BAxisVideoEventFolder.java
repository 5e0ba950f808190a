package com.tridium.naxisVideo.event;

import com.tridium.nvideo.event.BVideoEventFolder;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BAxisVideoEventFolder is the point folder type for Axis video event
 * proxy points. 
 * 
 */
public class BAxisVideoEventFolder
  extends BVideoEventFolder
{


////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  /**
   * Point folder type that the device extension reports for Axis event points.
   */
  public static final Type TYPE = Sys.loadType(BAxisVideoEventFolder.class);

}
