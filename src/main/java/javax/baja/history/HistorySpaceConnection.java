package javax.baja.history;

import javax.baja.collection.BITable;
import javax.baja.naming.BOrd;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.Cursor;

/**
 * HistorySpaceConnection is a session on a history space through which
 * histories are created, read and written.  Close it when done.
 */
public interface HistorySpaceConnection
  extends AutoCloseable
{
  /** The history of the id, or null if there is none. */
  BIHistory getHistory(BHistoryId id);

  /** True if a history of the id exists. */
  boolean exists(BHistoryId id);

  /** The record count and first/last timestamps of the history. */
  default BHistorySummary getSummary(BIHistory history)
  {
    return new BHistorySummary(history.getId(), getRecordCount(history),
      getFirstTimestamp(history), getLastTimestamp(history));
  }

  int getRecordCount(BIHistory history);
  BAbsTime getFirstTimestamp(BIHistory history);
  BAbsTime getLastTimestamp(BIHistory history);
  BHistoryRecord getLastRecord(BIHistory history);

  /** Append the records (in time order) to the history. */
  void append(BIHistory history, BIHistoryRecordSet records);

  /** Replace the record of the same timestamp. */
  void update(BIHistory history, BHistoryRecord record);

  Cursor<BHistoryRecord> scan(BIHistory history);
  Cursor<BHistoryRecord> scan(BIHistory history, boolean descending);

  /** The records with start &lt;= timestamp &lt;= end; a null or NULL bound is open. */
  BITable<BHistoryRecord> timeQuery(BIHistory history, BAbsTime start, BAbsTime end);
  BITable<BHistoryRecord> timeQuery(BIHistory history, BAbsTime start, BAbsTime end, boolean descending);

  /** Write buffered records of the history to storage. */
  void flush(BIHistory history);

  void createHistory(BHistoryConfig config);
  void deleteHistory(BHistoryId id);
  void renameHistory(BHistoryId id, String newHistoryName);
  void clearAllRecords(BHistoryId id);
  void clearOldRecords(BHistoryId id, BAbsTime before);

  default void deleteHistories(BOrd[] ords)
  {
    for (BOrd ord : ords) deleteHistory(BHistoryId.make(ord.toString().substring(ord.toString().indexOf(':') + 1)));
  }

  /** Clear the records of the histories the ords name (as deleteHistories names them). */
  default void clearAllRecords(BOrd[] ords)
  {
    for (BOrd ord : ords) clearAllRecords(BHistoryId.make(ord.toString().substring(ord.toString().indexOf(':') + 1)));
  }

  default void clearOldRecords(BOrd[] ords, BAbsTime before)
  {
    for (BOrd ord : ords) clearOldRecords(BHistoryId.make(ord.toString().substring(ord.toString().indexOf(':') + 1)), before);
  }

  /** Close the connection; it throws nothing. */
  void close();
}
