package com.tridium.schedule;

import java.util.List;
import java.util.Map;

import javax.baja.agent.BIAgent;
import javax.baja.naming.BOrd;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.schedule.BAbstractSchedule;
import javax.baja.sys.BComponent;
import javax.baja.sys.BDate;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * <p>
 * Agent interface for taking and saving snapshots of schedules.
 * </p>
 * <p>
 * Exposes following methods:
 * </p>
 * <ul>
 *     <li>get and save a snapshot of a schedule</li>
 *     <li>get highlighted dates {@link #getHighlightedDates(BComponent, BAbstractSchedule, BDate, BDate, Context)}</li>
 *     <li>get a summary of the schedule output</li>
 *     <li>find calendar schedules</li>
 *     <li>map with options for the schedule UI</li>
 * </ul>
 */
@NiagaraType
public interface BIScheduleSnapshotHandler
  extends BIAgent
{

////////////////////////////////////////////////////////////////
// Constants
////////////////////////////////////////////////////////////////

  public static final Type TYPE = Sys.loadType(BIScheduleSnapshotHandler.class);

  /* property options */
  public static final String READONLY = "readonly";
  /**
   * Key in the schedule options map whose value is the type spec string of the source component.
   */
  public static final String TYPE_SPEC = "typeSpec";
  /**
   * Key in the schedule options map whose value is the running Baja version string.
   */
  public static final String VERSION = "version";

////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////

  public BAbstractSchedule getSnapshot(BComponent source, Context cx);

  /**
   * Validates the snapshot, copies it into the source and returns the updated source schedule
   * rather than the snapshot passed in.
   */
  public BAbstractSchedule saveSnapshot(BComponent source, BAbstractSchedule snapshot, Context cx);

  /**
   * Get the base ord used to resolve references of the component.
   */
  public BOrd getRefBaseOrd(BComponent component);

  /**
   * Get the dates between start and end on which the schedule is effective
   * or has an event.
   */
  public List<BDate> getHighlightedDates(BComponent source, BAbstractSchedule snapshot, BDate startDate, BDate endDate, Context cx);

  /**
   * Each map describes one change in output over the range, keyed by "timestamp", "output" and
   * "source".
   */
  public List<Map<String, String>> getSummary(BComponent source, BAbstractSchedule schedule, BDate start, BDate end, Context cx);

  /**
   * Returns the ords of every CalendarSchedule in the local station, found by a BQL query; the
   * source is not used to narrow the search.
   */
  public List<BOrd> findCalendarSchedules(BComponent source, Context cx);

  /**
   * A map of options that affects how the UI is rendered.
   */
  public Map<String, Object> getScheduleOptions(BComponent source, Context cx);

}
