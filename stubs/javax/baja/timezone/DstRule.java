// Stand-in for the framework's time zone module (javax.baja.timezone): the rule of a daylight saving
// boundary: its month and day (day mode -1: the nth (week, -1 last) weekday; 0: the exact day;
// 1: the weekday on or after the day; 2: the weekday on or before the day) and its time of day
// (time mode 0: wall time, 1: standard time, 2: UTC).
package javax.baja.timezone;

import java.time.ZoneOffset;
import java.time.zone.ZoneOffsetTransitionRule;
import java.util.Objects;

import javax.baja.sys.BMonth;
import javax.baja.sys.BTime;
import javax.baja.sys.BWeekday;

public final class DstRule
{
  public DstRule(BMonth month, int dayMode, int day, int week, BWeekday weekday, BTime time, int timeMode)
  {
    this.month = month;
    this.dayMode = dayMode;
    this.day = day;
    this.week = week;
    this.weekday = weekday;
    this.time = time;
    this.timeMode = timeMode;
  }

  public BMonth getMonth() { return month; }
  public int getDayMode() { return dayMode; }
  public int getDay() { return day; }
  public int getWeek() { return week; }
  public BWeekday getWeekday() { return weekday; }
  public BTime getTime() { return time; }
  public int getTimeMode() { return timeMode; }

  /** The rule as an nth-weekday rule (day mode -1); TimeZoneException when it cannot be one. */
  public static DstRule asWeekdayRule(DstRule r)
  {
    if (r == null || r.dayMode == -1) return r;
    int len = java.time.Month.of(r.month.getOrdinal() + 1).maxLength();
    if (r.dayMode == 1 && (r.day - 1) % 7 == 0 && r.day <= 22)
      return new DstRule(r.month, -1, 0, (r.day - 1) / 7 + 1, r.weekday, r.time, r.timeMode);
    if (r.dayMode == 2 && (r.day == len || r.day == 28 && r.month.getOrdinal() == 1))
      return new DstRule(r.month, -1, 0, -1, r.weekday, r.time, r.timeMode);
    if (r.dayMode == 2 && r.day % 7 == 0)
      return new DstRule(r.month, -1, 0, r.day / 7, r.weekday, r.time, r.timeMode);
    throw new TimeZoneException("rule cannot be given as an nth weekday");
  }

  /**
   * The rule with its time given in wall time: at the start boundary (0) wall time is standard time,
   * at the end (1) it is standard time plus the daylight adjustment; UTC adds the zone's offset.
   */
  public static DstRule getWallTimeRule(DstRule r, int boundary, BTimeZone tz)
  {
    if (r == null || r.timeMode == 0) return r;
    long shift = (r.timeMode == 2 ? tz.getUtcOffset() : 0) + (boundary == 1 ? tz.getDaylightAdjustment() : 0);
    long t = Math.floorMod(r.time.getHour() * 3600000L + r.time.getMinute() * 60000L + shift, 86400000L);
    return new DstRule(r.month, r.dayMode, r.day, r.week, r.weekday, BTime.make((int)(t / 3600000), (int)(t / 60000 % 60)), 0);
  }

  public static boolean equals(DstRule a, DstRule b) { return Objects.equals(a, b); }

  /** The start (arg true) or end rule of a java.util.TimeZone's current rules, null without DST. */
  public static Object fw(int x, Object a, Object b, Object c, Object d)
  {
    if (x == 1104) return of(((java.util.TimeZone)a).toZoneId(), Boolean.TRUE.equals(b));
    return null;
  }

  static DstRule of(java.time.ZoneId id, boolean start)
  {
    java.util.List<ZoneOffsetTransitionRule> rules = id.getRules().getTransitionRules();
    if (rules.size() < 2) return null;
    ZoneOffsetTransitionRule r = null;
    for (ZoneOffsetTransitionRule t : rules)
      if ((t.getOffsetAfter().getTotalSeconds() > t.getOffsetBefore().getTotalSeconds()) == start) r = t;
    if (r == null) return null;
    int dom = r.getDayOfMonthIndicator();
    int mode = r.getDayOfWeek() == null ? 0 : dom < 0 ? 2 : 1;
    int day = dom < 0 ? r.getMonth().maxLength() + dom + 1 : dom;
    int week = mode == 1 && (day - 1) % 7 == 0 ? (day - 1) / 7 + 1 : 0;
    BWeekday wd = r.getDayOfWeek() == null ? null : BWeekday.make(r.getDayOfWeek().getValue() % 7);
    BTime time = r.isMidnightEndOfDay() ? BTime.make(23, 59, 59, 999) : BTime.make(r.getLocalTime().getHour(), r.getLocalTime().getMinute());
    int timeMode = r.getTimeDefinition() == ZoneOffsetTransitionRule.TimeDefinition.UTC ? 2
      : r.getTimeDefinition() == ZoneOffsetTransitionRule.TimeDefinition.STANDARD ? 1 : 0;
    return new DstRule(BMonth.make(r.getMonth().getValue() - 1), mode, day, week, wd, time, timeMode);
  }

  /** The java.util.SimpleTimeZone fields of the rule: month, day, weekday and time mode. */
  int[] toSimpleTimeZoneFields()
  {
    int m = month.getOrdinal(), w = weekday == null ? 0 : weekday.getOrdinal() + 1;
    int millis = time.getHour() * 3600000 + time.getMinute() * 60000;
    int tm = timeMode == 2 ? java.util.SimpleTimeZone.UTC_TIME : timeMode == 1 ? java.util.SimpleTimeZone.STANDARD_TIME : java.util.SimpleTimeZone.WALL_TIME;
    switch (dayMode)
    {
      case -1: return new int[] { m, week, w, millis, tm };
      case 1: return new int[] { m, day, -w, millis, tm };
      case 2: return new int[] { m, -day, -w, millis, tm };
      default: return new int[] { m, day, 0, millis, tm };
    }
  }

  @Override
  public boolean equals(Object o)
  {
    if (!(o instanceof DstRule)) return false;
    DstRule r = (DstRule)o;
    return month.equals(r.month) && dayMode == r.dayMode && day == r.day && week == r.week
      && Objects.equals(weekday, r.weekday) && time.equals(r.time) && timeMode == r.timeMode;
  }

  @Override
  public int hashCode() { return Objects.hash(month, dayMode, day, week, weekday, time, timeMode); }

  @Override
  public String toString() { return month + " mode " + dayMode + " day " + day + " week " + week + " " + weekday + " " + time + " timeMode " + timeMode; }

  private final BMonth month;
  private final int dayMode;
  private final int day;
  private final int week;
  private final BWeekday weekday;
  private final BTime time;
  private final int timeMode;
}
