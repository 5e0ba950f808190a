/*
 * Checks the schedule snapshot handler against a boolean schedule added to the station as
 * "snapSched". The schedule has a day validator and one true range, 01:00 to 02:00, on today's
 * weekday. The handler hands out a copy and the test edits it; saveSnapshot must then either throw
 * and leave the station schedule untouched, or copy the changes back, stamp lastModified and
 * re-execute the schedule. The second test asks the same handler for highlighted dates, summary
 * rows and options. Each test removes the schedule afterwards so the next one can add it under the
 * same name.
 */
package com.tridium.schedule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.baja.schedule.BBooleanSchedule;
import javax.baja.schedule.BDaySchedule;
import javax.baja.schedule.BDayScheduleValidator;
import javax.baja.schedule.BTimeSchedule;
import javax.baja.status.BStatusBoolean;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BDate;
import javax.baja.sys.BTime;
import javax.baja.sys.Sys;
import javax.baja.util.CannotValidateException;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** A schedule editor's snapshot is validated and copied back into the station's schedule. */
class BScheduleSnapshotHandlerTest
{
  @AfterEach
  void cleanUp()
  {
    // Guarded because a test that failed before stationSchedule ran has nothing to remove.
    if (Sys.getStation().get("snapSched") != null) Sys.getStation().remove("snapSched");
  }

  private static BBooleanSchedule stationSchedule(BAbsTime now)
  {
    BBooleanSchedule s = new BBooleanSchedule();
    Sys.getStation().add("snapSched", s);
    // With this validator present, saveSnapshot is expected to reject a day whose ranges overlap.
    s.add("validator", new BDayScheduleValidator());
    // The range is put on the weekday of the time passed in, so both tests find it on today's
    // date.
    s.getDay(now.getWeekday()).add("r", new BTimeSchedule(BTime.make(1, 0), BTime.make(2, 0), new BStatusBoolean(true)));
    return s;
  }

  @Test
  void refusedSnapshotIsNotSavedAndValidOneIsCopiedBack()
  {
    BAbsTime now = BAbsTime.now();
    BBooleanSchedule s = stationSchedule(now);
    BScheduleSnapshotHandler h = BScheduleSnapshotHandler.INSTANCE;

    // The snapshot is a separate schedule; edits to it must not reach s until a save succeeds.
    BBooleanSchedule snap = (BBooleanSchedule)h.getSnapshot(s, null);
    BDaySchedule day = snap.getDay(now.getWeekday());
    ((BTimeSchedule)day.get("r")).setFinish(BTime.MIDNIGHT);
    // Once the 01:00 range runs to midnight, this 05:00 to 06:00 range overlaps it, so the save is
    // refused.
    day.add("overlap", new BTimeSchedule(BTime.make(5, 0), BTime.make(6, 0), new BStatusBoolean(true)));
    assertThrows(CannotValidateException.class, () -> h.saveSnapshot(s, snap, null));
    // After the refusal s still has finish 02:00, no added range and a null lastModified.
    assertEquals(BTime.make(2, 0), ((BTimeSchedule)s.getDay(now.getWeekday()).get("r")).getFinish());
    assertNull(s.getDay(now.getWeekday()).get("overlap"));
    assertTrue(s.getLastModified().isNull());

    day.remove("overlap");
    // With the overlap gone the save succeeds and returns the station schedule itself, now with
    // the wider range and a lastModified stamp.
    assertEquals(s, h.saveSnapshot(s, snap, null));
    assertEquals(BTime.MIDNIGHT, ((BTimeSchedule)s.getDay(now.getWeekday()).get("r")).getFinish());
    assertFalse(s.getLastModified().isNull());
    // executed on save: the range now holds the rest of the day
    assertEquals(now.getHour() >= 1, s.getOut().getValue());
  }

  @Test
  void highlightedDatesAndSummary()
  {
    BAbsTime now = BAbsTime.now();
    BBooleanSchedule s = stationSchedule(now);
    BScheduleSnapshotHandler h = BScheduleSnapshotHandler.INSTANCE;
    BDate today = now.getDate();
    // Eight nextDay calls give the date eight days ahead, which falls on the same weekday as
    // today.
    BDate in8days = today.nextDay().nextDay().nextDay().nextDay().nextDay().nextDay().nextDay().nextDay();

    // the range's weekday comes once in 7 days, twice in 8; the end date is not included
    assertEquals(2, h.getHighlightedDates(s, s, today, in8days, null).size());
    assertEquals(1, h.getHighlightedDates(s, s, today, in8days.prevDay(), null).size());
    // A start date after the end date is rejected with IllegalArgumentException.
    assertThrows(IllegalArgumentException.class, () -> h.getHighlightedDates(s, s, in8days, today, null));

    // rows for the default output, the range, the default output again
    var rows = h.getSummary(s, s, today, today.nextDay(), null);
    assertEquals(3, rows.size());
    // Row 1 is the range's row, so its output text starts with true.
    assertTrue(rows.get(1).get("output").startsWith("true"));
    assertNotNull(h.getScheduleOptions(s, null).get(BIScheduleSnapshotHandler.TYPE_SPEC));
  }
}
