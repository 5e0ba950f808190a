/*
 * Serves schedule snapshot requests for virtual schedules. It casts each source component to a
 * virtual schedule and forwards the call, with that schedule's slot ord, to the station adapter of
 * the schedule's gateway. The slot ord identifies the remote schedule for every operation, and
 * getRefBaseOrd returns it directly. The only local logic is in getScheduleOptions, which forces
 * read-only when the caller lacks operator write permission.
 */
package com.tridium.nv.comps;

import com.tridium.schedule.BIScheduleSnapshotHandler;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.baja.naming.BOrd;
import javax.baja.nre.annotations.AgentOn;
import javax.baja.nre.annotations.NiagaraSingleton;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.schedule.BAbstractSchedule;
import javax.baja.sys.BComponent;
import javax.baja.sys.BDate;
import javax.baja.sys.BSingleton;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * A schedule snapshot handler for virtual schedules.
 * <p>The {@code BIScheduleSnapshotHandler} API provides a generic method for 
 * updating schedule configuration data. This implementation 
 * forwards the calls for BNiagaraVirtualSchedule data to the station adapter.
 *
 * @see com.tridium.schedule.BIScheduleSnapshotHandler
 */
@NiagaraSingleton
@NiagaraType(agent = { @AgentOn(types = "niagaraVirtual:NiagaraVirtualSchedule") })
public final class BNiagaraVirtualScheduleSnapshotHandler extends BSingleton implements BIScheduleSnapshotHandler
{
  // Private, so the shared INSTANCE is the only object of this type created here.
  private BNiagaraVirtualScheduleSnapshotHandler() {}

////////////////////////////////////////////////////////////////
// Singleton
////////////////////////////////////////////////////////////////
  
  public static final BNiagaraVirtualScheduleSnapshotHandler INSTANCE = new BNiagaraVirtualScheduleSnapshotHandler();

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNiagaraVirtualScheduleSnapshotHandler.class);

////////////////////////////////////////////////////////////////
// BIScheduleSnapshotHandler Implementation
////////////////////////////////////////////////////////////////

  @Override
  public BAbstractSchedule getSnapshot(BComponent source, Context cx)
  {
    // we know this component
    BNiagaraVirtualSchedule virtual = toVirtualSchedule(source);
    // The snapshot is whatever the adapter returns for the remote slot ord; this class keeps no
    // copy.
    return virtual.getNiagaraVirtualGateway().getStationAdapter().getScheduleSnapshot(virtual.getNiagaraVirtualCompInfo().getSlotOrd(), cx);
  }

  @Override
  public BAbstractSchedule saveSnapshot(BComponent source, BAbstractSchedule schedule, Context cx)
  {
    // Saving goes straight to the adapter, and the schedule it returns is passed back unchanged.
    BNiagaraVirtualSchedule virtual = toVirtualSchedule(source);
    // we know this component
    return virtual.getNiagaraVirtualGateway().getStationAdapter().saveScheduleSnapshot(virtual.getNiagaraVirtualCompInfo().getSlotOrd(), schedule, cx);
  }

  @Override
  public BOrd getRefBaseOrd(BComponent source)
  {
    // we know this component
    return toVirtualSchedule(source).getNiagaraVirtualCompInfo().getSlotOrd();
  }

  @Override
  public List<BDate> getHighlightedDates(BComponent source, BAbstractSchedule sched, BDate start, BDate end, Context cx)
  {
    // we know this component
    BNiagaraVirtualSchedule virtual = toVirtualSchedule(source);
    // Start and end are passed through as given, with no local range check.
    return
      virtual.getNiagaraVirtualGateway().getStationAdapter().getHighlightedDates(virtual.getNiagaraVirtualCompInfo().getSlotOrd(), sched, start, end, cx);
  }

  @Override
  public List<Map<String, String>> getSummary(BComponent source, BAbstractSchedule sched, BDate start, BDate end, Context cx)
  {
    // we know this component
    BNiagaraVirtualSchedule virtual = toVirtualSchedule(source);
    return
      virtual.getNiagaraVirtualGateway().getStationAdapter().getSummary(virtual.getNiagaraVirtualCompInfo().getSlotOrd(), sched, start, end, cx);
  }

  @Override
  public List<BOrd> findCalendarSchedules(BComponent source, Context cx)
  {
    // we know this component
    BNiagaraVirtualSchedule virtual = toVirtualSchedule(source);
    return
      virtual.getNiagaraVirtualGateway().getStationAdapter().findCalendarSchedules(virtual.getNiagaraVirtualCompInfo().getSlotOrd(), cx);
  }
  
  @Override
  public Map<String, Object> getScheduleOptions(BComponent source, Context cx)
  {
    BNiagaraVirtualSchedule virtual = toVirtualSchedule(source);
    Map<String, Object> options =
      virtual.getNiagaraVirtualGateway().getStationAdapter().getScheduleOptions(virtual.getNiagaraVirtualCompInfo().getSlotOrd(), cx);
    
    // A missing readonly entry counts as false; a present entry must be a Boolean or the cast
    // throws ClassCastException.
    boolean readonly = (Boolean) options.getOrDefault("readonly", false);
    // The adapter's read-only flag is only ever tightened: a remote false becomes true for a user
    // without operator write, while a remote true is kept even for users who have it.
    if (!readonly && !virtual.getPermissions(cx).hasOperatorWrite())
    {
      // turn on readonly default value
      options = new HashMap<>(options);
      options.put("readonly", true);
    }
    
    return options;
  }

////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////

  private static BNiagaraVirtualSchedule toVirtualSchedule(BComponent comp)
  {
    // Any source that is not a virtual schedule fails here with ClassCastException, before any
    // adapter call.
    return (BNiagaraVirtualSchedule) comp;
  }
}
