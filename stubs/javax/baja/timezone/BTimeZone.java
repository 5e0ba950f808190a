// Stand-in for the framework's time zone module (javax.baja.timezone): a time zone value
// backed by java.util.TimeZone, with the station's local zone.
package javax.baja.timezone;

import java.util.TimeZone;

import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BTimeZone
  extends BSimple
{
  /** The zone of the given id (a java.util.TimeZone id such as "Europe/Berlin" or "UTC"). */
  public static BTimeZone make(String id)
  {
    return new BTimeZone(TimeZone.getTimeZone(id));
  }

  /** A zone of the id with a fixed offset from UTC (millis). */
  public static BTimeZone make(String id, int rawOffset) { return new BTimeZone(new java.util.SimpleTimeZone(rawOffset, id)); }

  /** The zone of the given java.util.TimeZone. */
  public static BTimeZone make(TimeZone zone)
  {
    return new BTimeZone(zone);
  }

  /** The station's local time zone (the JVM's default). */
  /** The time zone of the id. */
  public static BTimeZone getTimeZone(String id) { return make(id); }

  public static BTimeZone getLocal()
  {
    return new BTimeZone(TimeZone.getDefault());
  }

  private BTimeZone(TimeZone zone)
  {
    this.zone = zone;
  }

  public String getId() { return zone.getID(); }

  /** The zone's long and short names, in daylight saving time or standard time, in the context's language. */
  public String getDisplayName(boolean dst, javax.baja.sys.Context cx) { return zone.getDisplayName(dst, TimeZone.LONG, locale(cx)); }
  public String getShortDisplayName(boolean dst, javax.baja.sys.Context cx) { return zone.getDisplayName(dst, TimeZone.SHORT, locale(cx)); }
  private static java.util.Locale locale(javax.baja.sys.Context cx) { return java.util.Locale.forLanguageTag(javax.baja.sys.Context.getLanguageTag(cx)); }

  public TimeZone getJavaTimeZone() { return (TimeZone)zone.clone(); }
  /** The Java time zone of UTC. */
  public static TimeZone getJavaUTCInstance() { return TimeZone.getTimeZone("UTC"); }

  /** Whether the zone comes from the Java runtime's zone database (not made of its own rules). */
  public boolean isJavaTimeZone() { return startRule == null && !(zone instanceof java.util.SimpleTimeZone); }

  /** The offset of standard time from UTC (millis). */
  public int getUtcOffset() { return zone.getRawOffset(); }
  /** How much daylight saving time adds (millis), 0 without it. */
  public int getDaylightAdjustment() { return zone.getDSTSavings(); }
  /** The rule of the start of daylight saving time, null without it. */
  public DstRule getDaylightStartRule() { return startRule != null ? startRule : rulesOf(true); }
  public DstRule getDaylightEndRule() { return endRule != null ? endRule : rulesOf(false); }
  private DstRule rulesOf(boolean start)
  {
    if (zone.getDSTSavings() == 0) return null;
    try { return DstRule.of(zone.toZoneId(), start); } catch (RuntimeException e) { return null; }
  }

  /** A zone of the id with a fixed offset (no daylight saving), not taken from the database. */
  public static BTimeZone makeIgnoringCache(String id, int utcOffset) { return make(id, utcOffset); }

  /** A zone of the id and names with the offset and, when both rules are given, daylight saving time. */
  public static BTimeZone makeIgnoringCache(String id, String name, String shortName, String dstName, String dstShortName,
                                            int utcOffset, int dstAdjustment, DstRule start, DstRule end)
  {
    if (start == null || end == null || dstAdjustment == 0) return make(id, utcOffset);
    int[] s = start.toSimpleTimeZoneFields(), e = end.toSimpleTimeZoneFields();
    BTimeZone z = new BTimeZone(new java.util.SimpleTimeZone(utcOffset, id, s[0], s[1], s[2], s[3], s[4], e[0], e[1], e[2], e[3], e[4], dstAdjustment));
    z.startRule = start;
    z.endRule = end;
    return z;
  }

  /** Orders zones by their UTC offset, then by id. */
  public static final java.util.Comparator<Object> OFFSET_COMPARATOR = (a, b) ->
  {
    BTimeZone x = (BTimeZone)a, y = (BTimeZone)b;
    int c = Integer.compare(x.getUtcOffset(), y.getUtcOffset());
    return c != 0 ? c : x.getId().compareTo(y.getId());
  };
  /** The host's zone object behind this one (a java.util.TimeZone). */
  public Object tzSupport() { return getJavaTimeZone(); }

  /** Offset from UTC at the given time, in milliseconds. */
  public int getOffset(long millis) { return zone.getOffset(millis); }

  @Override
  public String encodeToString() { return zone.getID(); }

  @Override
  public BObject decodeFromString(String s) { return make(s); }

  @Override
  public Type getType() { return TYPE; }

  public static final BTimeZone UTC = make("UTC");
  public static final BTimeZone DEFAULT = UTC;
  /** No zone chosen: reads as UTC. */
  public static final BTimeZone NULL = make("UTC");
  public static final Type TYPE = Sys.loadType(BTimeZone.class);

  private final TimeZone zone;
  private DstRule startRule, endRule;

  /** Greenwich Mean Time (UTC, no daylight time). */
  public static final BTimeZone GMT = make("GMT", 0);
}
