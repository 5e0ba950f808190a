// Stand-in for the video network driver framework (com.tridium.nvideo): a folder of video devices
// under a video network.
package com.tridium.nvideo;

import com.tridium.ndriver.BNDeviceFolder;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BVideoDeviceFolder
  extends BNDeviceFolder
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BVideoDeviceFolder.class);
}
