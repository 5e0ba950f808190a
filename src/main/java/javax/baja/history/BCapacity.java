package javax.baja.history;

import java.io.IOException;

import javax.baja.sys.BFacets;
import javax.baja.sys.BInteger;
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

  /** A capacity of at most the given storage size, in kilobytes. */
  public static BCapacity makeByStorageSize(int maxKilobytes)
  {
    if (maxKilobytes < 0) return UNLIMITED;
    return new BCapacity(-1, maxKilobytes);
  }

  /** The facets of a record count (at least one record). */
  public static final BFacets recordCountFacets = BFacets.make("min", BInteger.make(1));

  private BCapacity(int maxRecords) { this(maxRecords, -1); }
  private BCapacity(int maxRecords, long maxStorage) { this.maxRecords = maxRecords; this.maxStorage = maxStorage; }

  public boolean isUnlimited() { return maxRecords < 0 && maxStorage < 0; }
  public boolean isByRecordCount() { return maxRecords >= 0; }
  public boolean isByStorageSize() { return maxStorage >= 0; }

  /** The maximum number of records, or Integer.MAX_VALUE when not limited by a count. */
  public int getMaxRecords() { return isByRecordCount() ? maxRecords : Integer.MAX_VALUE; }

  /** The maximum storage size in kilobytes, or -1 when not limited by size. */
  public long getMaxStorage() { return maxStorage; }

  public String encodeToString() { return isUnlimited() ? "unlimited" : isByStorageSize() ? maxStorage + "kb" : String.valueOf(maxRecords); }

  public BObject decodeFromString(String s) throws IOException
  {
    s = s.trim();
    if (s.equals("unlimited")) return UNLIMITED;
    try { return s.endsWith("kb") ? makeByStorageSize(Integer.parseInt(s.substring(0, s.length() - 2))) : makeByRecordCount(Integer.parseInt(s)); }
    catch (NumberFormatException e) { throw new IOException("Invalid capacity: " + s); }
  }

  public boolean equals(Object o) { return o instanceof BCapacity && ((BCapacity)o).maxRecords == maxRecords && ((BCapacity)o).maxStorage == maxStorage; }
  public int hashCode() { return maxRecords * 31 + (int)maxStorage; }

  public String toString() { return isUnlimited() ? "unlimited" : isByStorageSize() ? maxStorage + " kb" : maxRecords + " records"; }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BCapacity.class);

  private final int maxRecords;
  private final long maxStorage;
}
