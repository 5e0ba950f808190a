package com.tridium.nd.virtual;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Writable enum Niagara virtual point to write a point on a remote station.
 */
public final class BNiagaraVirtualEnumWritable
  extends com.tridium.nv.comps.BNiagaraVirtualEnumWritable
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }


  /**
   * Registers this class with the type system so that the component gets its own type, distinct
   * from the base writable enum type it extends and reuses unchanged.
   */
  public static final Type TYPE = Sys.loadType(BNiagaraVirtualEnumWritable.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

}
