// Stand-in for the workbench path bar (com.tridium.workbench.pathbar.BStationPA): the segment of a
// station (its "station:" query) in the path bar.
package com.tridium.workbench.pathbar;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BStationPA
  extends BPathBarAgent
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BStationPA.class);
}
