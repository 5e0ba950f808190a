package com.tridium.nd.virtual;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Niagara virtual point that allows writing a numeric point on a remote station.
 */
public final class BNiagaraVirtualNumericWritable
    extends com.tridium.nv.comps.BNiagaraVirtualNumericWritable
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }


  public static final Type TYPE = Sys.loadType(BNiagaraVirtualNumericWritable.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

}
