// Stand-in for the metering-bus driver's point device extension (com.tridium.mbus.point): the points
// of a meter, proxies of its data records.
package com.tridium.mbus.point;

import javax.baja.driver.point.BPointDeviceExt;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BMbusPointDeviceExt extends BPointDeviceExt
{
  public Type getProxyExtType() { return BMbusProxyExt.TYPE; }
  public Type getPointFolderType() { return BMbusPointFolder.TYPE; }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BMbusPointDeviceExt.class);
}
