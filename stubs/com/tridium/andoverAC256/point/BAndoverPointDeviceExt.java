// Stand-in for the serial controller driver's point device extension
// (com.tridium.andoverAC256.point): the controller's proxy points.
package com.tridium.andoverAC256.point;

import javax.baja.driver.point.BPointDeviceExt;
import javax.baja.driver.point.BPointFolder;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BAndoverPointDeviceExt extends BPointDeviceExt
{
  public Type getProxyExtType() { return BAndoverProxyExt.TYPE; }
  public Type getPointFolderType() { return BPointFolder.TYPE; }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAndoverPointDeviceExt.class);
}
