// Stand-in for the framework core (javax.baja.sys): an absolute time (milliseconds since the epoch) in
// the machine's time zone. Encoded as ISO 8601 with its offset.
package javax.baja.sys;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

public final class BAbsTime extends BSimple implements Comparable<BAbsTime>, javax.baja.data.BIDataValue
{
  public static final BAbsTime NULL = new BAbsTime(0);
  public static final BAbsTime DEFAULT = NULL;
  public static final BAbsTime END_OF_TIME = new BAbsTime(Long.MAX_VALUE / 2);

  /** The time of day as text ("HH:mm:ss", with milliseconds when the facets say showMilliseconds). */
  public String toTimeString(BFacets facets)
  {
    boolean ms = facets != null && facets.getb("showMilliseconds", false);
    return new java.text.SimpleDateFormat(ms ? "HH:mm:ss.SSS" : "HH:mm:ss").format(new java.util.Date(getMillis()));
  }

  /** The date as text ("dd-MMM-yyyy"; the context's formats are not kept here). */
  public String toDateString(Context cx)
  {
    return new java.text.SimpleDateFormat("dd-MMM-yyyy", java.util.Locale.ENGLISH).format(new java.util.Date(getMillis()));
  }

  public static BAbsTime now() { return new BAbsTime(System.currentTimeMillis()); }
  public static BAbsTime make() { return now(); }
  public static BAbsTime make(long millis) { return millis == 0 ? NULL : new BAbsTime(millis); }

  public static BAbsTime make(int year, BMonth month, int day, int hour, int min, int sec, int millis)
  {
    ZonedDateTime z = ZonedDateTime.of(year, month.getOrdinal() + 1, day, hour, min, sec, millis * 1_000_000, zone());
    return make(z.toInstant().toEpochMilli());
  }

  public static BAbsTime make(int year, BMonth month, int day, int hour, int min, int sec) { return make(year, month, day, hour, min, sec, 0); }
  public static BAbsTime make(int year, BMonth month, int day, int hour, int min) { return make(year, month, day, hour, min, 0, 0); }
  public static BAbsTime make(int year, BMonth month, int day) { return make(year, month, day, 0, 0, 0, 0); }

  private BAbsTime(long millis) { this.millis = millis; }

  static ZoneId zone() { return ZoneId.systemDefault(); }
  private ZonedDateTime zdt() { return Instant.ofEpochMilli(millis).atZone(zone()); }

  public long getMillis() { return millis; }
  public boolean isNull() { return millis == 0; }
  public int getYear() { return zdt().getYear(); }
  public BMonth getMonth() { return BMonth.make(zdt().getMonthValue() - 1); }
  public int getDay() { return zdt().getDayOfMonth(); }
  public int getHour() { return zdt().getHour(); }
  public int getMinute() { return zdt().getMinute(); }
  public int getSecond() { return zdt().getSecond(); }
  public int getMillisecond() { return (int)Math.floorMod(millis, 1000L); }
  public BWeekday getWeekday() { return BWeekday.make(zdt().getDayOfWeek().getValue() % 7); }
  public int getDayOfYear() { return zdt().getDayOfYear(); }
  public int getTimeOfDayMillis() { return zdt().toLocalTime().toSecondOfDay() * 1000 + getMillisecond(); }
  public boolean isLeapYear() { return zdt().toLocalDate().isLeapYear(); }

  public BAbsTime add(BRelTime t) { return make(millis + t.getMillis()); }
  public BAbsTime subtract(BRelTime t) { return make(millis - t.getMillis()); }
  public BRelTime delta(BAbsTime t) { return BRelTime.make(t.millis - millis); }
  public BAbsTime timeOfDay(int hour, int min, int sec, int ms) { return make(getYear(), getMonth(), getDay(), hour, min, sec, ms); }
  public BDate getDate() { return BDate.make(this); }
  public BAbsTime nextDay() { return make(zdt().plusDays(1).toInstant().toEpochMilli()); }
  public BAbsTime nextMonth() { return make(zdt().plusMonths(1).toInstant().toEpochMilli()); }
  public BAbsTime nextYear() { return make(zdt().plusYears(1).toInstant().toEpochMilli()); }
  public BAbsTime prevMonth() { return make(zdt().minusMonths(1).toInstant().toEpochMilli()); }
  /** True when both times fall on the same day. */
  public boolean timeEquals(BAbsTime t) { return getHour() == t.getHour() && getMinute() == t.getMinute() && getSecond() == t.getSecond() && getMillisecond() == t.getMillisecond(); }
  public boolean dateEquals(BAbsTime t) { return getYear() == t.getYear() && getMonth() == t.getMonth() && getDay() == t.getDay(); }
  public BAbsTime prevDay() { return make(zdt().minusDays(1).toInstant().toEpochMilli()); }

  // time zones: times are held in the machine's zone; a zone given to make() places the fields in it
  public static BAbsTime make(int year, BMonth month, int day, int hour, int min, int sec, int millis, javax.baja.timezone.BTimeZone tz)
  {
    java.time.ZoneId z = tz == null ? zone() : tz.getJavaTimeZone().toZoneId();
    return make(ZonedDateTime.of(year, month.getOrdinal() + 1, day, hour, min, sec, millis * 1_000_000, z).toInstant().toEpochMilli());
  }
  public static BAbsTime make(int year, BMonth month, int day, int hour, int min, int sec, int millis, javax.baja.timezone.BTimeZone tz, Context cx) { return make(year, month, day, hour, min, sec, millis, tz); }
  /** True when the time falls in daylight saving time in the machine's zone. */
  public boolean inDaylightTime() { return getTimeZone().getJavaTimeZone().inDaylightTime(new java.util.Date(getMillis())); }
  public static BAbsTime make(BDate date, BTime time, javax.baja.timezone.BTimeZone tz)
  {
    return make(date.getYear(), date.getMonth(), date.getDay(), time.getHour(), time.getMinute(), time.getSecond(), time.getMillisecond(), tz);
  }
  public static BAbsTime make(long millis, javax.baja.timezone.BTimeZone tz) { return make(millis); }
  public javax.baja.timezone.BTimeZone getTimeZone() { return javax.baja.timezone.BTimeZone.getLocal(); }
  /** The offset of the time's zone from UTC at this time, in milliseconds (daylight time included). */
  public int getTimeZoneOffset() { return getTimeZone().getJavaTimeZone().getOffset(getMillis()); }
  /** The same time in the given zone. */
  public static BAbsTime make(BAbsTime t, javax.baja.timezone.BTimeZone tz) { return make(t.getMillis(), tz); }
  /** The short name of the time's zone at this time (e.g. "UTC", "CET"). */
  public String getTimeZoneShortName(Context cx)
  {
    java.util.TimeZone z = getTimeZone().getJavaTimeZone();
    return z.getDisplayName(z.inDaylightTime(new java.util.Date(getMillis())), java.util.TimeZone.SHORT);
  }
  public static int getDaysInMonth(int year, BMonth month) { return java.time.YearMonth.of(year, month.getOrdinal() + 1).lengthOfMonth(); }

  /** Binary form in six bytes: the millis as a signed 48-bit number. */
  public void encode48(java.io.DataOutput out) throws java.io.IOException
  {
    out.writeShort((int)(millis >> 32));
    out.writeInt((int)millis);
  }
  public BObject decode48(java.io.DataInput in) throws java.io.IOException
  {
    long hi = in.readShort();
    long lo = in.readInt() & 0xffffffffL;
    return make((hi << 32) | lo);
  }

  /** The given time of day on the date of t. */
  public static BAbsTime make(BAbsTime t, BTime time) { return t.timeOfDay(time.getHour(), time.getMinute(), time.getSecond(), time.getMillisecond()); }

  public boolean isBefore(BAbsTime t) { return millis < t.millis; }
  public boolean isAfter(BAbsTime t) { return millis > t.millis; }
  public int compareTo(BAbsTime o) { return Long.compare(millis, o.millis); }

  public String encodeToString() { return isNull() ? "null" : zdt().toOffsetDateTime().format(DateTimeFormatter.ISO_OFFSET_DATE_TIME); }

  public BObject decodeFromString(String s) throws java.io.IOException
  {
    s = s.trim();
    if (s.equals("null")) return NULL;
    try { return make(OffsetDateTime.parse(s).toInstant().toEpochMilli()); }
    catch (RuntimeException e)
    {
      try { return make(LocalDateTime.parse(s).atZone(zone()).toInstant().toEpochMilli()); }
      catch (RuntimeException e2) { throw new java.io.IOException("bad time: " + s); }
    }
  }

  public boolean equals(Object o) { return o instanceof BAbsTime && ((BAbsTime)o).millis == millis; }
  public int hashCode() { return Long.hashCode(millis); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAbsTime.class);

  private final long millis;

  /** The time of its string form (as encodeToString writes it); IOException when it is none. */
  public static BAbsTime make(String s) throws java.io.IOException
  {
    return (BAbsTime)DEFAULT.decodeFromString(s);
  }
}
