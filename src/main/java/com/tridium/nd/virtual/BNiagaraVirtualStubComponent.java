package com.tridium.nd.virtual;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Simple Niagara virtual component that acts as a sub-folder for Niagara virtual points on a remote station.
 */
public final class BNiagaraVirtualStubComponent
  extends com.tridium.nv.comps.BNiagaraVirtualStubComponent
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }


  public static final Type TYPE = Sys.loadType(BNiagaraVirtualStubComponent.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/


}
