// Stand-in for the serial controller driver's option command settings
// (com.tridium.andoverAC256.datatypes): the options written to a controller. The stand-in holds
// none of its own.
package com.tridium.andoverAC256.datatypes;

import javax.baja.sys.BStruct;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BAndoverSetOptionsConfig extends BStruct
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAndoverSetOptionsConfig.class);
}
