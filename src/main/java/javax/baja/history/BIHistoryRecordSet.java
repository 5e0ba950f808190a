package javax.baja.history;

import javax.baja.sys.BInterface;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BIHistoryRecordSet is an ordered set of history records, such as the
 * records of one append.
 */
public interface BIHistoryRecordSet
  extends BInterface
{
  /** The number of records in the set. */
  int getRecordCount();

  /** The record at the index. */
  BHistoryRecord getRecord(int index);

  Type TYPE = Sys.loadType(BIHistoryRecordSet.class);
}
