// Stand-in for the developer driver framework's plain response (com.tridium.ddf.comm.rsp): a
// response that carries no values, the base of a driver's responses.
package com.tridium.ddf.comm.rsp;

import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BDdfResponse extends BComponent implements BIDdfResponse
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDdfResponse.class);
}
