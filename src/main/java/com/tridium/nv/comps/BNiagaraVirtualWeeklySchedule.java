/*
 * A virtual schedule type registered as an agent on schedule:WeeklySchedule; apart from its own
 * Type it inherits all behaviour from BNiagaraVirtualSchedule.
 */
package com.tridium.nv.comps;

import javax.baja.nre.annotations.AgentOn;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

@NiagaraType(agent=@AgentOn(types="schedule:WeeklySchedule"))
public class BNiagaraVirtualWeeklySchedule extends BNiagaraVirtualSchedule
{
////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////
  
  @Override
  public Type getType() { return TYPE; }
  /**
   * getType returns this, so instances report this subclass rather than the parent schedule type.
   */
  public static final Type TYPE = Sys.loadType(BNiagaraVirtualWeeklySchedule.class);

}
