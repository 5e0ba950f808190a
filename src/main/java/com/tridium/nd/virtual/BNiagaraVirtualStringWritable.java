package com.tridium.nd.virtual;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * String Niagara virtual point to write a point on a remote station.
 */
public final class BNiagaraVirtualStringWritable
  extends com.tridium.nv.comps.BNiagaraVirtualStringWritable
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }


  public static final Type TYPE = Sys.loadType(BNiagaraVirtualStringWritable.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

}
