// Stand-in for the oBIX toolkit library (package obix), not served by a registry: the oBIX object model the client driver reads and writes.
package obix;

import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.util.TimeZone;

/** An absolute time: millis since the epoch, in a time zone. */
public class Abstime
  extends Val
{
  public Abstime() { element = "abstime"; }
  public Abstime(long millis) { this(millis, TimeZone.getDefault()); }
  public Abstime(long millis, TimeZone tz) { this(); this.millis = millis; this.tz = tz; }
  public Abstime(String name, long millis) { this(millis); setName(name); }

  public long getMillis() { return millis; }
  public long get() { return millis; }
  public void set(long millis) { this.millis = millis; }
  public TimeZone getTimeZone() { return tz; }
  public void setTimeZone(TimeZone tz) { if (tz != null) this.tz = tz; }

  /** ISO 8601 with the zone's offset at that time. */
  public String encodeVal()
  {
    return OffsetDateTime.ofInstant(Instant.ofEpochMilli(millis), tz.toZoneId()).toString();
  }

  public void decodeVal(String s) throws Exception
  {
    millis = OffsetDateTime.parse(s.trim()).toInstant().toEpochMilli();
  }

  long millis;
  TimeZone tz = TimeZone.getDefault();
}
