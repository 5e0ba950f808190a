/*
 * Tests when a year schedule and a week-of-month schedule are effective, and when they next
 * change. The first test works from the clock's current year. The second uses fixed dates, so its
 * expected days do not depend on when it runs.
 */
package javax.baja.schedule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.baja.sys.BAbsTime;
import javax.baja.sys.BMonth;
import javax.baja.util.BEnumSet;

import org.junit.jupiter.api.Test;

/** Year and week-of-month schedules tell whether they are effective and their next change. */
class BYearScheduleTest
{
  @Test
  void yearScheduleIsEffectiveInItsYearOnly()
  {
    BAbsTime now = BAbsTime.now();
    BYearSchedule thisYear = new BYearSchedule().initYear(now.getYear());
    BYearSchedule nextYear = new BYearSchedule().initYear(now.getYear() + 1);

    assertTrue(thisYear.isEffective(now));
    assertFalse(nextYear.isEffective(now));
    // The current year's schedule next changes when it stops being effective, the first of next
    // January. Next year's schedule next changes when it starts, which is the same date.
    assertEquals(BAbsTime.make(now.getYear() + 1, BMonth.january, 1), thisYear.nextEvent(now));
    assertEquals(BAbsTime.make(now.getYear() + 1, BMonth.january, 1), nextYear.nextEvent(now));
    // A past year's schedule can never become effective again, so it has no next event.
    assertNull(new BYearSchedule().initYear(now.getYear() - 1).nextEvent(now));
  }

  @Test
  void weekOfMonthNextEventIsTheNextDayOfItsWeekSet()
  {
    BWeekOfMonthSchedule s = new BWeekOfMonthSchedule();
    s.setSet(BEnumSet.make(2));  // days 8-14
    BAbsTime t = BAbsTime.make(2026, BMonth.march, 3, 10, 0, 0, 0);

    assertFalse(s.isEffective(t));
    // March 3 is outside days 8-14, so the next event is the start of the set, March 8. From March
    // 9, inside the set, the next event is its end, March 15.
    assertEquals(BAbsTime.make(2026, BMonth.march, 8), s.nextEvent(t));
    assertEquals(BAbsTime.make(2026, BMonth.march, 15), s.nextEvent(BAbsTime.make(2026, BMonth.march, 9)));

    // "last 7 days" (6) follows the month's length; "any week" (0) never changes
    s.setSet(BEnumSet.make(6));
    // February 2026 has 28 days, so its last seven days run from the 22nd (28 - 7 + 1).
    assertEquals(BAbsTime.make(2026, BMonth.february, 22), s.nextEvent(BAbsTime.make(2026, BMonth.february, 2)));
    s.setSet(BEnumSet.make(0));
    assertNull(s.nextEvent(t));
  }
}
