package com.tridium.nv.comps;

import javax.baja.nre.annotations.AgentOn;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BNiagaraVirtualCalendarSchedule proxies the interface provided by the 
 * CalendarSchedule.
 */
@NiagaraType(agent = { @AgentOn(types = "schedule:CalendarSchedule") })
public class BNiagaraVirtualCalendarSchedule extends BNiagaraVirtualSchedule
{
  /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  @Override
  public Type getType() { return TYPE; }
  // Registered as an agent on schedule:CalendarSchedule, so remote calendar schedules get this
  // proxy type.
  public static final Type TYPE = Sys.loadType(BNiagaraVirtualCalendarSchedule.class);

  /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

}
