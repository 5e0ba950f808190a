package javax.baja.alarm;

import java.io.IOException;

import javax.baja.naming.BOrdList;
import javax.baja.sys.Cursor;
import javax.baja.util.BUuid;

/**
 * AlarmSpaceConnection is the connection to the alarm records that the alarm space hands out
 * (BAlarmDatabase.getConnection): it reads and updates records and finds the open alarms of a
 * source. It is closed once done.
 */
public interface AlarmSpaceConnection
  extends AutoCloseable
{
  /** The record with the id, or null. */
  BAlarmRecord getRecord(BUuid uuid);

  /** Replaces the stored record of the same id. */
  void update(BAlarmRecord record)
    throws IOException;

  /** The open records whose source is the given one. */
  Cursor<BAlarmRecord> getOpenAlarmsForSource(BOrdList source);

  /** One entry a source that has open alarms, with its latest open alarm. */
  Cursor<BAlarmSource> getOpenAlarmSources();

  @Override
  void close();
}
