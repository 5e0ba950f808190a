package com.tridium.nd.virtual;

import com.tridium.nv.comps.BNiagaraVirtualStation;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Models a remote station Fox connection for Niagara virtuals.
 */
public final class BNiagaraVirtualFoxStation
        extends BNiagaraVirtualStation
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }


  /**
   * Registers this class with the type system, giving the Fox station model its own type instead
   * of the base virtual station type it extends.
   */
  public static final Type TYPE = Sys.loadType(BNiagaraVirtualFoxStation.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  @Override
  public String getStationName(){
    // The station name is the component's slot name, so renaming the slot changes the name used
    // for this remote station.
    return getName();
  }

}
