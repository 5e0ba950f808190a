package com.tridium.naxisVideo;

import com.tridium.nvideo.BVideoDeviceFolder;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BAxisVideoDeviceFolder groups Axis video cameras
 * within the video driver's device tree.
 *
 */
public class BAxisVideoDeviceFolder extends BVideoDeviceFolder
{
  @Override
  public Type getType() { return TYPE; }
  /**
   * Type registered with the framework; getType must return this same instance for slot and type
   * lookups to work.
   */
  public static final Type TYPE = Sys.loadType(BAxisVideoDeviceFolder.class);

}
