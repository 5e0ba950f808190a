package com.tridium.obix.driver.util;

import javax.baja.driver.util.BIPollable;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Used by poll scheduler to discriminate out obix specific objects.
 */

@NiagaraType
public interface BIObixPollable
    extends BIPollable
{

  ///////////////////////////////////////////////////////////////
  // Define
  ///////////////////////////////////////////////////////////////

    public static final Type TYPE = Sys.loadType(BIObixPollable.class);

  /**
   * Polls this object.
   */
  
  public void poll();

}
