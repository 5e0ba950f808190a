package javax.baja.alarm;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponent;
import javax.baja.sys.Context;
import javax.baja.sys.Cursor;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BUuid;

/**
 * BAlarmDatabase keeps the alarm records of the station, by uuid, in the order they were first
 * stored. It lives under the alarm service; the records are read and written through connections.
 */
public class BAlarmDatabase
  extends BComponent
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAlarmDatabase.class);

  public static final Logger log = Logger.getLogger("alarm.database");

  /** A connection to the records. */
  public AlarmDbConnection getDbConnection(Context cx)
  {
    return new Connection();
  }

  private class Connection implements AlarmDbConnection
  {
    public BAlarmRecord getRecord(BUuid uuid)
    {
      synchronized (records)
      {
        BAlarmRecord r = records.get(uuid);
        return r == null ? null : (BAlarmRecord)r.newCopy();
      }
    }

    public void append(BAlarmRecord record)
    {
      synchronized (records)
      {
        if (records.containsKey(record.getUuid())) throw new AlarmException("Record exists: " + record.getUuid());
        records.put(record.getUuid(), (BAlarmRecord)record.newCopy());
      }
    }

    public void update(BAlarmRecord record)
    {
      synchronized (records)
      {
        if (!records.containsKey(record.getUuid())) throw new AlarmException("No record: " + record.getUuid());
        records.put(record.getUuid(), (BAlarmRecord)record.newCopy());
      }
    }

    public Cursor<BAlarmRecord> scan() { return select(false); }

    public Cursor<BAlarmRecord> getOpenAlarms() { return select(true); }

    public int getRecordCount()
    {
      synchronized (records) { return records.size(); }
    }

    public void clearAllRecords(Context cx)
    {
      synchronized (records) { records.clear(); }
    }

    public void clearOldRecords(BAbsTime before, Context cx)
    {
      synchronized (records)
      {
        for (Iterator<BAlarmRecord> it = records.values().iterator(); it.hasNext(); )
          if (it.next().getTimestamp().isBefore(before)) it.remove();
      }
    }

    public void close() {}

    private Cursor<BAlarmRecord> select(boolean openOnly)
    {
      List<BAlarmRecord> list = new ArrayList<>();
      synchronized (records)
      {
        for (BAlarmRecord r : records.values())
          if (!openOnly || r.isOpen()) list.add((BAlarmRecord)r.newCopy());
      }
      Iterator<BAlarmRecord> it = list.iterator();
      return new Cursor<BAlarmRecord>()
      {
        public boolean next() { if (!it.hasNext()) return false; current = it.next(); return true; }
        public BAlarmRecord get() { return current; }
        BAlarmRecord current;
      };
    }
  }

  private final Map<BUuid, BAlarmRecord> records = new LinkedHashMap<>();
}
