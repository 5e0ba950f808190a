package javax.baja.history;

import java.io.IOException;

import javax.baja.sys.BObject;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BSimple;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BCollectionInterval is the spacing of a history's records: a regular
 * interval, or irregular (records made on change).  Its string form is the
 * interval in millis, or "irregular".
 */
public final class BCollectionInterval
  extends BSimple
{
  public static final BCollectionInterval IRREGULAR = new BCollectionInterval(null);
  public static final BCollectionInterval DEFAULT = IRREGULAR;

  /** A regular interval; a null or zero interval is irregular. */
  public static BCollectionInterval make(BRelTime interval)
  {
    if (interval == null || interval.getMillis() <= 0) return IRREGULAR;
    return new BCollectionInterval(interval);
  }

  private BCollectionInterval(BRelTime interval) { this.interval = interval; }

  public boolean isIrregular() { return interval == null; }

  /** The interval, or null when irregular. */
  public BRelTime getInterval() { return interval; }

  public String encodeToString() { return isIrregular() ? "irregular" : String.valueOf(interval.getMillis()); }

  public BObject decodeFromString(String s) throws IOException
  {
    if (s.equals("irregular")) return IRREGULAR;
    try { return make(BRelTime.make(Long.parseLong(s.trim()))); }
    catch (NumberFormatException e) { throw new IOException("Invalid collection interval: " + s); }
  }

  public String toString() { return isIrregular() ? "irregular" : interval.toString(); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BCollectionInterval.class);

  private final BRelTime interval;
}
