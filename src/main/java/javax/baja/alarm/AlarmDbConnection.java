package javax.baja.alarm;

import javax.baja.sys.BAbsTime;
import javax.baja.sys.Context;
import javax.baja.sys.Cursor;
import javax.baja.util.BUuid;

/**
 * AlarmDbConnection reads and writes the records of an alarm database. It is closed once done.
 */
public interface AlarmDbConnection
  extends AutoCloseable
{
  /** The record with the id, or null. */
  BAlarmRecord getRecord(BUuid uuid);

  /** Adds a new record. */
  void append(BAlarmRecord record);

  /** Replaces the stored record of the same id. */
  void update(BAlarmRecord record);

  /** Every record, oldest first. */
  Cursor<BAlarmRecord> scan();

  /** The records that are still open, oldest first. */
  Cursor<BAlarmRecord> getOpenAlarms();

  /** The records whose source is the given one. */
  default Cursor<BAlarmRecord> getAlarmsForSource(javax.baja.naming.BOrdList source)
  {
    Cursor<BAlarmRecord> all = scan();
    return new Cursor<BAlarmRecord>()
    {
      public boolean next()
      {
        while (all.next()) if (all.get().getSource().equals(source)) return true;
        return false;
      }
      public BAlarmRecord get() { return all.get(); }
      public void close() { all.close(); }
    };
  }

  int getRecordCount();

  void clearAllRecords(Context cx);

  /** Removes the records older than the time. */
  void clearOldRecords(BAbsTime before, Context cx);

  @Override
  void close();
}
