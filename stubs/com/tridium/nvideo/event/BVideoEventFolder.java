// Stand-in for the video network driver framework (com.tridium.nvideo.event): a folder of event
// points under a video device's event extension.
package com.tridium.nvideo.event;

import com.tridium.ndriver.point.BNPointFolder;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BVideoEventFolder
  extends BNPointFolder
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BVideoEventFolder.class);
}
