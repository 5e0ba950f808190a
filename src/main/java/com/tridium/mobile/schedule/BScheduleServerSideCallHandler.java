/*
 * Exposes schedule operations to clients as server-side calls, each receiving the target
 * component, an argument value and the caller's context. save validates an edited schedule, then
 * copies it onto the live one, and returns an error BString instead when validation fails.
 * getHighlightedDates and getDaySummary step through a month by day or through a day by schedule
 * event, and return JSON array text in a BString. getSnapshot hands out copies of composite
 * schedules only.
 */
package com.tridium.mobile.schedule;

import com.tridium.json.JSONArray;
import com.tridium.json.JSONException;
import com.tridium.json.JSONObject;
import com.tridium.schedule.ScheduleUtil;

import java.util.ArrayList;
import java.util.List;

import javax.baja.box.BIServerSideCallHandler;
import javax.baja.schedule.BAbstractSchedule;
import javax.baja.schedule.BCompositeSchedule;
import javax.baja.schedule.BControlSchedule;
import javax.baja.schedule.BWeeklySchedule;
import javax.baja.security.PermissionException;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BMonth;
import javax.baja.sys.BSingleton;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.BVector;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.timezone.BTimeZone;
import javax.baja.util.CannotValidateException;
import javax.baja.util.Lexicon;

/**
 * The server side call handler for exposed schedule component functionality.
 *
 */
public class BScheduleServerSideCallHandler
  extends BSingleton
  implements BIServerSideCallHandler
{
  /**
   * The only instance, since the constructor is private.
   */
  public static final BScheduleServerSideCallHandler INSTANCE = new BScheduleServerSideCallHandler();

  //region Type
  /////////////////////////////////////////////////////////////////
  // Type
  /////////////////////////////////////////////////////////////////

  /**
   * Access the module's type instance here.
   */
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BScheduleServerSideCallHandler.class);

  //endregion

  private BScheduleServerSideCallHandler() { }



////////////////////////////////////////////////////////////////
// BIServerSideCallHandler
////////////////////////////////////////////////////////////////

  public BValue save(final BComponent comp, final BValue arg, final Context cx) {
    final BAbstractSchedule originalSchedule = (BAbstractSchedule)comp;
    final BAbstractSchedule newSchedule = (BAbstractSchedule)arg;

    // Validation runs before the copy, so a rejected schedule leaves the live one untouched and
    // the caller gets a localized message in a BString instead of the component.
    try {
      ScheduleUtil.validateSchedule(newSchedule, cx);
    } catch (CannotValidateException e) {
      final Lexicon lex = Lexicon.make("schedule", cx);
      return BString.make(lex.get("validation.cannotValidate") + ": " + e.toString(cx));
    }
    ScheduleUtil.stationSideAuditableCopyFrom(originalSchedule, newSchedule, cx);

    // Control schedules also get a new last-modified time and are executed at once, so their
    // output is recomputed from the copied content.
    if (originalSchedule instanceof BControlSchedule) {
      final BControlSchedule schedule = (BControlSchedule)originalSchedule;
      schedule.setLastModified(BAbsTime.now());
      schedule.execute();
    }

    // Returning the component itself signals success, while a BString result means validation
    // failed.
    return comp;
  }

  public BString getHighlightedDates(final BComponent comp, final BValue arg, final Context cx) {
    final BVector vec = (BVector)arg;
    final BAbstractSchedule sched = (BAbstractSchedule)vec.get("schedule");
    BAbsTime day = (BAbsTime)vec.get("time");
    day = BAbsTime.make(day.getYear(), day.getMonth(), 1);
    // December's year must be bumped by hand, so the end bound for a December day is 1 January of
    // the following year.
    final BAbsTime nextMonth = (day.getMonth() == BMonth.december) ? BAbsTime.make(day.getYear()+1, BMonth.january, 1) :
      BAbsTime.make(day.getYear(), day.getMonth().next(), 1);
    BAbsTime nextDay = day.nextDay();
    final List<BAbsTime> highlightedDays = new ArrayList<>();

    while (day.isBefore(nextMonth)) {
      // A day counts if the schedule is in effect at its start, or if sched.next finds something
      // between its start and the next day's start.
      if (sched.isEffective(day) || (sched.next(true, day, nextDay) != null)) {
        highlightedDays.add(day);
      }
      // Stepping one day at a time runs the loop 28 to 31 times per call.
      day = nextDay;
      nextDay = day.nextDay();
    }

    final JSONArray arr = new JSONArray();

    for (int i = 0; i < highlightedDays.size(); i++) {
      final BAbsTime hday = highlightedDays.get(i);
      final int y = hday.getYear();
      // getOrdinal counts from 0, so adding 1 gives 1 for January. Month 3 and day 7 are then
      // padded to "03" and "07", giving strings like yyyy-03-07.
      final int m = hday.getMonth().getOrdinal() + 1;
      final int d = hday.getDay();
      arr.put(y + "-" + (m < 10 ? "0" : "") + m + "-" +(d < 10 ? "0" : "") + d);
    }

    return BString.make(arr.toString());
  }
  
  public BString getDaySummary(final BComponent comp, final BValue arg, final Context cx)
    throws JSONException
  {
    final BVector vec = (BVector)arg;
    final BWeeklySchedule sched = (BWeeklySchedule)vec.get("schedule");
    final BFacets facets = sched.getFacets();
    BAbsTime t = (BAbsTime)vec.get("time");
    final JSONArray arr = new JSONArray();
    final BTimeZone z = getTimeZone(cx);

    // Moves the time to midnight in zone z, so the summary covers the whole calendar day there
    // rather than starting at the given hour.
    t = BAbsTime.make(t.getYear(), t.getMonth(), t.getDay(), 0, 0, 0, 0, z);

    final BAbsTime end = t.nextDay();

    // The first entry is at midnight, showing what is in force at the start of the day. Later
    // entries follow nextEvent until it returns null or reaches the next midnight.
    while (t != null && t.isBefore(end)) {
      final JSONObject obj = new JSONObject();

      obj.put("timestamp", t.toString(cx));
      obj.put("output", sched.getOutput(t).toString(facets));
      obj.put("source", sched.getSummary(sched.getOutputSource(t)));
      arr.put(obj);

      t = sched.nextEvent(t);
    }

    return BString.make(arr.toString());
  }

  public BString getDailyScheduleDisplayString(BComponent comp, BValue arg, Context cx)
  {
    return BString.make(arg.toString(cx));
  }

  /////////////////////////////////////////////////////////////////
  // Private methods
  /////////////////////////////////////////////////////////////////

  private BTimeZone getTimeZone(final Context cx) {
    BTimeZone z = null;

    // A TimeZone facet on the context wins; with no context or no such facet, the station's local
    // zone is used.
    if (cx != null) {
      z = (BTimeZone)cx.getFacets().get("TimeZone");
    }

    return (z != null) ? z : BTimeZone.getLocal();
  }



  //region Snapshot
  public BValue getSnapshot(BComponent component, final Context cx)
  {
    if (component instanceof BCompositeSchedule)
    {
      return component.newCopy(true);
    }
    else
    {
      // Any other component, including a null one, is refused with PermissionException.
      throw new PermissionException("Can only retrieve snapshot of a BCompositeSchedule");
    }
  }
  //endregion Snapshot


}
