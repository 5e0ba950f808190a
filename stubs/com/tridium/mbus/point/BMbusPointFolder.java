// Stand-in for the metering-bus driver's point folder (com.tridium.mbus.point.BMbusPointFolder).
package com.tridium.mbus.point;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BMbusPointFolder extends javax.baja.driver.point.BPointFolder
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BMbusPointFolder.class);
}
