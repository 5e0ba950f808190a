package com.tridium.nd.virtual;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * String Niagara virtual point to read a point on a remote station.
 */
public final class BNiagaraVirtualStringPoint
  extends com.tridium.nv.comps.BNiagaraVirtualStringPoint
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }


  public static final Type TYPE = Sys.loadType(BNiagaraVirtualStringPoint.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

}
