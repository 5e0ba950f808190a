/*
 * Serves as the one shared agent on every AbstractSchedule, letting an editor change a detached
 * copy and then write it back. getSnapshot hands out a copy; saveSnapshot validates an edited copy
 * and copies it into the station schedule, and for control schedules it also stamps lastModified
 * and re-executes. getHighlightedDates and getSummary both turn BDate bounds into local-midnight
 * times through toAbsTime, then walk the schedule day by day or event by event. getScheduleOptions
 * tells the UI the source's type, the running version and whether editing must be blocked.
 */
package com.tridium.schedule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.baja.collection.BITable;
import javax.baja.collection.Column;
import javax.baja.collection.TableCursor;
import javax.baja.naming.BLocalHost;
import javax.baja.naming.BOrd;
import javax.baja.nre.annotations.AgentOn;
import javax.baja.nre.annotations.NiagaraSingleton;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.schedule.BAbstractSchedule;
import javax.baja.schedule.BControlSchedule;
import javax.baja.schedule.BWeeklySchedule;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BDate;
import javax.baja.sys.BFacets;
import javax.baja.sys.BSingleton;
import javax.baja.sys.BTime;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.timezone.BTimeZone;

/**
 * Snapshot handler for all {@link BAbstractSchedule} types.
 *
 */
@NiagaraType(agent = @AgentOn(types = { "schedule:AbstractSchedule" }))
@NiagaraSingleton
public final class BScheduleSnapshotHandler
  extends BSingleton
  implements BIScheduleSnapshotHandler
{

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  /** Singleton constructor */
  private BScheduleSnapshotHandler() { }

  /** The singleton instance. */
  public static final BScheduleSnapshotHandler INSTANCE = new BScheduleSnapshotHandler();

////////////////////////////////////////////////////////////////
// BIScheduleSnapshotHandler
////////////////////////////////////////////////////////////////

  /**
   * Get the snapshot for the specified component.
   * The component is a copy of the schedule.
   */
  public BAbstractSchedule getSnapshot(BComponent source, Context cx)
  {
    // Edits made to the returned copy do not reach the station component until saveSnapshot copies
    // them back; the cast relies on the agent being registered only on AbstractSchedule types.
    return (BAbstractSchedule) source.newCopy(true);
  }

  /**
   * Save a snapshot for the specified component.
   * Validates the snapshot and copies it into the source.
   * If the source is a ControlSchedule update the lastModified timestamp.
   */
  public BAbstractSchedule saveSnapshot(BComponent source, BAbstractSchedule snapshot, Context cx)
  {
    // Validation comes before the copy, so the station schedule is only written once the snapshot
    // has passed the check.
    ScheduleUtil.validateSchedule(snapshot, cx);
    BAbstractSchedule schedule = (BAbstractSchedule)source; // this is the station copy

    ScheduleUtil.stationSideAuditableCopyFrom(schedule, snapshot, cx);

    if (schedule instanceof BControlSchedule)
    {
      BControlSchedule controlSchedule = (BControlSchedule) schedule;
      // Stamped after the copy so the stored time reflects this save rather than anything carried
      // in from the snapshot.
      controlSchedule.setLastModified(BAbsTime.now());
      // Execute the schedule so changes are immediately reflected in output
      controlSchedule.execute();
    }

    return schedule;
  }

  /**
   * For schedules return the nav ord of the source.
   */
  public BOrd getRefBaseOrd(BComponent source)
  {
    return source.getNavOrd();
  }

  @Override
  public List<BDate> getHighlightedDates(BComponent source, BAbstractSchedule sched, BDate startDate, BDate endDate, Context cx)
  {
    // All three checks run before any work, so an empty range such as start equal to end is
    // allowed and returns an empty list.
    if(startDate == null)
      throw new IllegalArgumentException("start required");
    if(endDate == null)
      throw new IllegalArgumentException("end required");
    if(startDate.isAfter(endDate))
      throw new IllegalArgumentException("start cannot be after end");

    List<BDate> ret = new ArrayList<>();
    BAbsTime start = toAbsTime(startDate);
    BAbsTime next = start.nextDay();
    BAbsTime last = toAbsTime(endDate);
    // Each pass tests one day from its midnight to the next midnight, and the loop stops once
    // start reaches the end midnight, so the end date is excluded: for Jan 1 to Jan 3 only Jan 1
    // and Jan 2 are tested.
    for(; last.isAfter(start); start = next, next = next.nextDay())
    {
      // A day is listed if the schedule is effective at its midnight or if next finds something
      // between that midnight and the following one.
      if(sched.isEffective(start) || sched.next(true, start, next) != null)
        ret.add(start.getDate());
    }
    return ret;
  }

  @Override
  public List<BOrd> findCalendarSchedules(BComponent source, Context cx)
  {
    // BQL over the local station selects only the slot path ord of each CalendarSchedule, so the
    // result table has that single column.
    BITable<?> history = (BITable<?>) BOrd.make("station:|slot:/|bql:select slotPathOrd from schedule:CalendarSchedule").get(BLocalHost.INSTANCE, cx);
    Column ordColumn = history.getColumns().get(0);
    List<BOrd> ords = new ArrayList<>();
    try (TableCursor<?> c = history.cursor()) {
      while(c.next())
        ords.add((BOrd) c.cell(ordColumn));
    }
    return ords;
  }

  @Override
  public List<Map<String, String>> getSummary(BComponent source, BAbstractSchedule abstractSched, BDate startDate, BDate endDate, Context cx)
  {
    List<Map<String, String>> list = new ArrayList<>();
    // The cast means this summary works only for weekly schedules; other schedule types fail here
    // with ClassCastException.
    BWeeklySchedule sched = (BWeeklySchedule) abstractSched;
    BFacets f = sched.getFacets();
    BAbsTime time = toAbsTime(startDate);
    BAbsTime endTime = toAbsTime(endDate);
    String prevOut = "";
    String prevSrc = "";
    // Steps from the start midnight through each next event until nextEvent returns null or
    // reaches the end midnight; a row is added only when the output text or the source summary
    // differs from the last row, so runs of identical events collapse.
    while(time != null && time.isBefore(endTime)){
      String out = sched.getOutput(time).toString(f);
      String src = sched.getSummary(sched.getOutputSource(time));

      if (!out.equals(prevOut) || !src.equals(prevSrc)) {
        Map<String, String> map = new HashMap<>(3);
        map.put("timestamp", time.toString(cx));
        map.put("output", out);
        map.put("source", src);

        list.add(map);

        prevOut = out;
        prevSrc = src;
      }
      time = abstractSched.nextEvent(time);
    }
    return list;
  }

  @Override
  public Map<String, Object> getScheduleOptions(BComponent source, Context cx)
  {
    Map<String, Object> list = new HashMap<>(3);
    list.put(TYPE_SPEC, source.getType().toString());
    list.put(VERSION, Sys.getBajaVersion().toString());
    BComplex parent = source.getParent();
    Property prop = source.getPropertyInParent();
    // && binds tighter than ||, so the parent null check guards only the slot-flag test; the UI is
    // read-only if that slot is flagged readonly, the user lacks operator write, or the source has
    // an "ext" child.
    boolean readonly = parent != null && Flags.isReadonly(parent, prop)
                       || !source.getPermissions(cx).hasOperatorWrite()
                       || source.get("ext") != null;
    list.put(READONLY, readonly);
    return list;
  }

////////////////////////////////////////////////////////////////
// Private Methods
////////////////////////////////////////////////////////////////

  private static BAbsTime toAbsTime(BDate date)
  {
    // Uses the station's local time zone, so day boundaries in both date walks fall at local
    // midnight.
    return BAbsTime.make(date, BTime.MIDNIGHT, BTimeZone.getLocal());
  }

////////////////////////////////////////////////////////////////
// Reflection
////////////////////////////////////////////////////////////////

  @Override public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BScheduleSnapshotHandler.class);

}
