// Stand-in for the video network driver framework (com.tridium.nvideo.dvr): a digital video
// recorder device, with its cameras under it.
package com.tridium.nvideo.dvr;

import com.tridium.ndriver.BNDevice;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public abstract class BVideoDvr
  extends BNDevice
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BVideoDvr.class);
}
