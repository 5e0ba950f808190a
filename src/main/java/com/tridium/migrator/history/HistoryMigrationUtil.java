/*
 * Static checks that readHistoryDb uses to decide whether a history record is corrupt. A property
 * value is corrupt when it is a BStatus with bits above the low byte, or a BAbsTime before the
 * default time or after the current time. The two-argument check also flags a timestamp earlier
 * than the previous record's.
 */
package com.tridium.migrator.history;

import javax.baja.history.BHistoryRecord;
import javax.baja.status.BStatus;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BValue;
import javax.baja.sys.Property;
import javax.baja.sys.SlotCursor;

public final class HistoryMigrationUtil {

  private HistoryMigrationUtil(){}

  /**
   * Returns null when the record is clean; otherwise a comma-separated list, for example two bad
   * properties a and b plus an ordering fault give "a,b,ts out-of-order (...)".
   */
  public static String isRecordCorrupt(BHistoryRecord rec, BAbsTime lastTimestamp)
  {
    StringBuilder sb = new StringBuilder();
    BValue v;
    SlotCursor<Property> props = rec.getProperties();
    while(props.next())
    {
      v = props.get();
      if(isCorrupt(v))
      {
        sb.append(props.property().getName()).append(',');
      }
    }
    if(rec.getTimestamp().isBefore(lastTimestamp))
    {
      sb.append(String.format("ts out-of-order (%s),", rec.getTimestamp()));
    }
    if(sb.length() > 0)
    {
      sb.setLength(sb.length()-1); // get rid of trailing comma
      return sb.toString();
    }
    return null;
  }

  /**
   * Checks every property without stopping at the first hit, and does no timestamp-ordering check.
   */
  public static boolean isRecordCorrupt(BHistoryRecord rec)
  {
    boolean corrupt = false;
    SlotCursor<Property> props = rec.getProperties();
    BValue v;
    while(props.next())
    {
      v = props.get();
      corrupt |= isCorrupt(v);
    }
    return corrupt;
  }

  public static boolean isCorrupt(BAbsTime t)
  {
    // timestamps before the default time or in the future are treated as corrupt
    if(t.isBefore(BAbsTime.DEFAULT)) return true;
    if(t.isAfter(BAbsTime.now())) return true;
    return false;
  }

  public static boolean isCorrupt(BStatus s)
  {
    if(s.getBits() > 255) return true; // any bit above the low byte is treated as corrupt
    return false;
  }

  /**
   * Values of any other type are never treated as corrupt.
   */
  public static boolean isCorrupt(Object o)
  {
    if(o instanceof BStatus) return isCorrupt((BStatus)o);
    if(o instanceof BAbsTime) return isCorrupt((BAbsTime)o);
    return false;
  }

}
