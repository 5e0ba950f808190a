package javax.baja.history;

import java.io.IOException;

import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BCapacity is the maximum size of a history: either a maximum number of
 * records, or unlimited.  Its string form is the record count, or
 * "unlimited".
 */
public final class BCapacity
  extends BSimple
{
  public static final BCapacity UNLIMITED = new BCapacity(-1);
  public static final BCapacity DEFAULT = new BCapacity(500);

  /** A capacity of at most the given number of records. */
  public static BCapacity makeByRecordCount(int maxRecords)
  {
    if (maxRecords < 0) return UNLIMITED;
    return new BCapacity(maxRecords);
  }

  private BCapacity(int maxRecords) { this.maxRecords = maxRecords; }

  public boolean isUnlimited() { return maxRecords < 0; }
  public boolean isByRecordCount() { return maxRecords >= 0; }

  /** The maximum number of records, or Integer.MAX_VALUE when unlimited. */
  public int getMaxRecords() { return isUnlimited() ? Integer.MAX_VALUE : maxRecords; }

  public String encodeToString() { return isUnlimited() ? "unlimited" : String.valueOf(maxRecords); }

  public BObject decodeFromString(String s) throws IOException
  {
    if (s.equals("unlimited")) return UNLIMITED;
    try { return makeByRecordCount(Integer.parseInt(s.trim())); }
    catch (NumberFormatException e) { throw new IOException("Invalid capacity: " + s); }
  }

  public String toString() { return isUnlimited() ? "unlimited" : maxRecords + " records"; }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BCapacity.class);

  private final int maxRecords;
}
