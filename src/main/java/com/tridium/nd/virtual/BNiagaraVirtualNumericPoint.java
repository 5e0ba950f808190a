package com.tridium.nd.virtual;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Niagara virtual point that allows reading/subscribing to a numeric point on a remote station.
 */
public final class BNiagaraVirtualNumericPoint
    extends com.tridium.nv.comps.BNiagaraVirtualNumericPoint
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }


  public static final Type TYPE = Sys.loadType(BNiagaraVirtualNumericPoint.class);

    /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

}
