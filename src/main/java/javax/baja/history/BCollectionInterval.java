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
  public static final BCollectionInterval IRREGULAR = new BCollectionInterval(true, BRelTime.DEFAULT);
  public static final BCollectionInterval DEFAULT = IRREGULAR;

  /** A regular interval; a null or zero interval is irregular. */
  public static BCollectionInterval make(BRelTime interval)
  {
    if (interval == null || interval.getMillis() <= 0) return IRREGULAR;
    return new BCollectionInterval(false, interval);
  }

  private BCollectionInterval(boolean irregular, BRelTime interval) { this.irregular = irregular; this.interval = interval; }

  public boolean isIrregular() { return irregular; }

  /** The interval; an irregular one keeps its own (zero). */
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

  private final boolean irregular;
  private final BRelTime interval;
}
