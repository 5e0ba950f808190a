// Stand-in for the developer driver framework's identification parameters
// (com.tridium.ddf.identify.BDdfIdParams): the struct a driver extends with the properties that
// identify a device or point and the parameters of its requests (ping, read, write, discover).
package com.tridium.ddf.identify;

import javax.baja.sys.BStruct;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BDdfIdParams extends BStruct implements BIDdfPingParams, BIDdfReadParams, BIDdfWriteParams
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDdfIdParams.class);
}
