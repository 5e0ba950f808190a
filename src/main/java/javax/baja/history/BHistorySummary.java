/*
 * Carries one history's id, record count and first and last timestamps as struct properties. The
 * four-argument constructor fills them in one step, as HistorySpaceConnection.getSummary does from
 * the connection's count and timestamp queries.
 */
package javax.baja.history;

import javax.baja.sys.BAbsTime;
import javax.baja.sys.BStruct;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BHistorySummary holds the id, record count and first and last timestamps
 * of a history.
 */
public class BHistorySummary
  extends BStruct
{
  public static final Property id = newProperty(0, BHistoryId.NULL, null);
  public BHistoryId getId() { return (BHistoryId)get(id); }
  public void setId(BHistoryId v) { set(id, v, null); }

  public static final Property recordCount = newProperty(0, 0, null);
  public int getRecordCount() { return getInt(recordCount); }
  public void setRecordCount(int v) { setInt(recordCount, v, null); }

  public static final Property firstTimestamp = newProperty(0, BAbsTime.NULL, null);
  public BAbsTime getFirstTimestamp() { return (BAbsTime)get(firstTimestamp); }
  public void setFirstTimestamp(BAbsTime v) { set(firstTimestamp, v, null); }

  public static final Property lastTimestamp = newProperty(0, BAbsTime.NULL, null);
  public BAbsTime getLastTimestamp() { return (BAbsTime)get(lastTimestamp); }
  public void setLastTimestamp(BAbsTime v) { set(lastTimestamp, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BHistorySummary.class);

  public BHistorySummary() {}

  public BHistorySummary(BHistoryId id, int count, BAbsTime first, BAbsTime last)
  {
    setId(id);
    setRecordCount(count);
    // A null first or last timestamp is skipped, so that property keeps its BAbsTime.NULL default
    // instead of being set to null.
    if (first != null) setFirstTimestamp(first);
    if (last != null) setLastTimestamp(last);
  }
}
