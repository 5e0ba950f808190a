// Stand-in for the framework core (javax.baja.sys): a time of day (hour, minute, second,
// millisecond), encoded as HH:mm:ss.SSS.
package javax.baja.sys;

import java.time.LocalTime;

public final class BTime
  extends BSimple
  implements Comparable<BTime>
{
  public static BTime make(int hour, int min, int sec, int millis)
  {
    return new BTime(LocalTime.of(hour, min, sec, millis * 1_000_000));
  }

  public static BTime make(int hour, int min, int sec) { return make(hour, min, sec, 0); }

  public static BTime make(int hour, int min) { return make(hour, min, 0, 0); }

  /** The time of day of an absolute time. */
  public static BTime make(BAbsTime t) { return make(t.getHour(), t.getMinute(), t.getSecond(), t.getMillisecond()); }

  private BTime(LocalTime t) { this.t = t; }

  public int getHour() { return t.getHour(); }
  public int getMinute() { return t.getMinute(); }
  public int getSecond() { return t.getSecond(); }
  public int getMillisecond() { return t.getNano() / 1_000_000; }
  /** Milliseconds since midnight. */
  public int getTimeOfDayMillis() { return (int)(t.toNanoOfDay() / 1_000_000L); }

  public boolean isBefore(BTime o) { return t.isBefore(o.t); }
  public boolean isAfter(BTime o) { return t.isAfter(o.t); }
  public int compareTo(BTime o) { return t.compareTo(o.t); }

  @Override
  public String encodeToString() { return String.format("%02d:%02d:%02d.%03d", getHour(), getMinute(), getSecond(), getMillisecond()); }

  @Override
  public BObject decodeFromString(String s) throws java.io.IOException
  {
    try { return new BTime(LocalTime.parse(s.trim())); }
    catch (RuntimeException e) { throw new java.io.IOException("bad time of day: " + s); }
  }

  @Override
  public Type getType() { return TYPE; }

  public static final BTime MIDNIGHT = new BTime(LocalTime.MIDNIGHT);
  public static final BTime DEFAULT = MIDNIGHT;
  public static final Type TYPE = Sys.loadType(BTime.class);

  private final LocalTime t;
}
