// Stand-in for the video network driver framework (com.tridium.nvideo.event): a video device's
// extension holding its event points (points whose proxies are video event proxies).
package com.tridium.nvideo.event;

import com.tridium.ndriver.point.BNPointDeviceExt;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public abstract class BVideoEventDeviceExt
  extends BNPointDeviceExt
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BVideoEventDeviceExt.class);
}
