// Stand-in for the framework core (javax.baja.sys): a relative time (a duration) in milliseconds.
// Encoded as its milliseconds; decodes also "5s", "2min", "1h", "100ms".
package javax.baja.sys;

public final class BRelTime extends BSimple implements Comparable<BRelTime>, javax.baja.data.BIDataValue
{
  public static final BRelTime DEFAULT = new BRelTime(0);
  public static final BRelTime SECOND = new BRelTime(1000L);
  public static final BRelTime MINUTE = new BRelTime(60_000L);
  public static final BRelTime HOUR = new BRelTime(3_600_000L);
  public static final BRelTime DAY = new BRelTime(86_400_000L);

  public static BRelTime make(long millis) { return millis == 0 ? DEFAULT : new BRelTime(millis); }
  public static BRelTime makeSeconds(int s) { return make(s * 1000L); }
  public static BRelTime makeMinutes(int m) { return make(m * 60_000L); }
  public static BRelTime makeHours(int h) { return make(h * 3_600_000L); }
  public static BRelTime makeDays(int d) { return make(d * 86_400_000L); }

  private BRelTime(long millis) { this.millis = millis; }

  public long getMillis() { return millis; }
  /** The time as a java.time duration. */
  public java.time.Duration toDuration() { return java.time.Duration.ofMillis(millis); }
  public int getSeconds() { return (int)(millis / 1000L); }
  /** The milliseconds less the whole seconds. */
  public int getMillisPart() { return (int)(millis % 1000L); }
  public int getMinutes() { return (int)(millis / 60_000L); }
  public int getHours() { return (int)(millis / 3_600_000L); }
  public int getDays() { return (int)(millis / 86_400_000L); }
  public BRelTime add(BRelTime t) { return make(millis + t.millis); }
  public BRelTime subtract(BRelTime t) { return make(millis - t.millis); }
  public BRelTime abs() { return millis < 0 ? make(-millis) : this; }
  public int compareTo(BRelTime o) { return Long.compare(millis, o.millis); }

  public String encodeToString() { return String.valueOf(millis); }

  public BObject decodeFromString(String s) throws java.io.IOException
  {
    s = s.trim();
    try
    {
      if (s.endsWith("ms")) return make(Long.parseLong(s.substring(0, s.length() - 2).trim()));
      if (s.endsWith("min")) return make(Math.round(Double.parseDouble(s.substring(0, s.length() - 3).trim()) * 60_000));
      if (s.endsWith("s")) return make(Math.round(Double.parseDouble(s.substring(0, s.length() - 1).trim()) * 1000));
      if (s.endsWith("h")) return make(Math.round(Double.parseDouble(s.substring(0, s.length() - 1).trim()) * 3_600_000));
      return make(Long.parseLong(s));
    }
    catch (NumberFormatException e) { throw new java.io.IOException("bad relative time: " + s); }
  }

  /** The duration of the milliseconds as text. */
  public static String toString(long millis) { return make(millis).toString((Context)null); }

  /** The duration as text; facet showMilliseconds keeps the milliseconds even when they are 0. */
  public static String toString(long millis, BFacets facets)
  {
    String t = toString(millis);
    if (facets != null && facets.getb("showMilliseconds", false) && t.indexOf('.') < 0) t += ".000";
    return t;
  }

  public String toString(Context cx)
  {
    long ms = Math.abs(millis);
    String t = String.format("%s%02d:%02d:%02d", millis < 0 ? "-" : "", ms / 3_600_000L, ms / 60_000L % 60, ms / 1000L % 60);
    return ms % 1000 != 0 ? t + "." + String.format("%03d", ms % 1000) : t;
  }

  public boolean equals(Object o) { return o instanceof BRelTime && ((BRelTime)o).millis == millis; }
  public int hashCode() { return Long.hashCode(millis); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BRelTime.class);

  private final long millis;
}
