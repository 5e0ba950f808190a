package javax.baja.history;

import java.io.IOException;

import javax.baja.sys.BObject;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BSimple;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BSampleRate is how often a live chart samples its point: automatically
 * (at the history's collection interval), on change of value, or at a fixed
 * rate.  Its string form is "auto", "cov", or the rate in millis.
 */
public final class BSampleRate
  extends BSimple
{
  public static final BSampleRate AUTO = new BSampleRate("auto", null);
  public static final BSampleRate COV = new BSampleRate("cov", null);
  public static final BSampleRate DEFAULT = AUTO;

  public static BSampleRate makeAuto() { return AUTO; }
  public static BSampleRate makeCov() { return COV; }
  public static BSampleRate make(BRelTime rate) { return new BSampleRate(null, rate); }

  private BSampleRate(String kind, BRelTime rate) { this.kind = kind; this.rate = rate; }

  public boolean isAuto() { return kind == AUTO.kind; }
  public boolean isCov() { return kind == COV.kind; }

  /** The fixed rate; zero for auto and change of value. */
  public BRelTime getValue() { return rate == null ? BRelTime.DEFAULT : rate; }

  public boolean equals(Object o)
  {
    return o instanceof BSampleRate && encodeToString().equals(((BSampleRate)o).encodeToString());
  }

  public int hashCode() { return encodeToString().hashCode(); }

  public String encodeToString() { return kind != null ? kind : String.valueOf(rate.getMillis()); }

  public BObject decodeFromString(String s) throws IOException
  {
    s = s.trim();
    if (s.equals("auto")) return AUTO;
    if (s.equals("cov")) return COV;
    try { return make(BRelTime.make(Long.parseLong(s))); }
    catch (NumberFormatException e) { throw new IOException("Invalid sample rate: " + s); }
  }

  public String toString() { return kind != null ? kind : rate.toString(); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BSampleRate.class);

  private final String kind;
  private final BRelTime rate;
}
