// Stand-in for the metering-bus driver's manufacturer specific definition (com.tridium.mbus.mspec):
// a folder of the elements that decode a manufacturer's specific data.
package com.tridium.mbus.mspec;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BFolder;

public class BManuSpecDef extends BFolder
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BManuSpecDef.class);
}
