/*
 * Registers an Axis-specific subtype of the generic video camera info that adds nothing but its
 * own Type.
 */
package com.tridium.naxisVideo.util;

import com.tridium.nvideo.datatypes.BVideoCameraInfo;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BAxisVideoCameraInfo
        extends BVideoCameraInfo
{
  @Override
  public Type getType()
  {
    return TYPE;
  }

  public static final Type TYPE = Sys.loadType( BAxisVideoCameraInfo.class );

}
