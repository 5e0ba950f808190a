package com.tridium.schedule;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BInterface;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * This is a place holder.
 *
 */
@NiagaraType
public interface BIWebScheduler
  extends BInterface
{

////////////////////////////////////////////////////////////////
// Constants
////////////////////////////////////////////////////////////////

  public static final Type TYPE = Sys.loadType(BIWebScheduler.class);
}
