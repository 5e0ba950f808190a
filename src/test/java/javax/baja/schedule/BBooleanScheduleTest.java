package javax.baja.schedule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.baja.status.BStatus;
import javax.baja.status.BStatusBoolean;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BTime;
import javax.baja.sys.Sys;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** A boolean schedule in the station outputs its weekly schedule's value and the next change. */
class BBooleanScheduleTest
{
  @AfterEach
  void cleanUp()
  {
    if (Sys.getStation().get("boolSched") != null) Sys.getStation().remove("boolSched");
  }

  /** A range of today from midnight to the given time of day (millis; a whole day ends at midnight). */
  private static BBooleanSchedule schedule(long finishTod)
  {
    BBooleanSchedule s = new BBooleanSchedule();
    Sys.getStation().add("boolSched", s);
    BAbsTime now = BAbsTime.now();
    BTime finish = finishTod >= BTimeSchedule.DAY ? BTime.MIDNIGHT
      : BTime.make((int)(finishTod / 3600000), (int)(finishTod / 60000 % 60), (int)(finishTod / 1000 % 60), (int)(finishTod % 1000));
    s.getDay(now.getWeekday()).add("r", new BTimeSchedule(BTime.MIDNIGHT, finish, new BStatusBoolean(true)));
    return s;
  }

  @Test
  void outIsTrueInTheRangeAndNextChangeIsItsEnd()
  {
    BAbsTime now = BAbsTime.now();
    long end = Math.min(BTimeSchedule.timeOfDay(now) + 3600000L, BTimeSchedule.DAY);
    BBooleanSchedule s = schedule(end);

    assertTrue(s.getOut().getValue());
    assertEquals(BTimeSchedule.at(BTimeSchedule.midnight(now), end), s.getNextTime());
    assertFalse(s.getNextValue().getValue());

    // an input with a non-null status overrides the schedule; a null one hands back to it
    s.setIn(new BStatusBoolean(false));
    assertFalse(s.getOut().getValue());
    s.setIn(new BStatusBoolean(false, BStatus.nullStatus));
    assertTrue(s.getOut().getValue());
  }

  @Test
  void scheduleExecutesAgainAtTheNextChange() throws Exception
  {
    long end = BTimeSchedule.timeOfDay(BAbsTime.now()) + 1000L;
    if (end >= BTimeSchedule.DAY) return;  // a second before midnight: no range of today ends later
    BBooleanSchedule s = schedule(end);
    assertTrue(s.getOut().getValue());

    Thread.sleep(2500);
    assertFalse(s.getOut().getValue());
    assertTrue(s.getOutSource().length() > 0);
  }
}
