package javax.baja.alarm;

import java.io.File;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.tridium.alarm.db.file.AlarmStore;

import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponent;
import javax.baja.sys.Context;
import javax.baja.sys.Cursor;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BUuid;

/**
 * BAlarmDatabase keeps the alarm records of the station in the alarm file store
 * (alarm/alarm.adb under the station home); the store keeps the alarm classes' counts in step
 * when the alarm service runs. The records are read and written through connections, and
 * queried through "alarm:|bql:" ords (the "alarm:" space is this database).
 */
public class BAlarmDatabase
  extends BComponent
  implements javax.baja.bql.Queryable
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAlarmDatabase.class);

  public static final Logger log = Logger.getLogger("alarm.database");

  @Override
  public void stopped()
  {
    close();
  }

  /**
   * "alarm:|bql:select * from openAlarms where ...": the stored records ("openAlarms": only the
   * open ones) that meet the where clause, in the order of its order by clause, as a table whose
   * columns are the record's properties.
   */
  public javax.baja.sys.BObject bqlQuery(javax.baja.naming.OrdTarget base, javax.baja.naming.OrdQuery query)
  {
    return BAlarmService.select(this, javax.baja.bql.BqlSelect.parse(query.getBody()));
  }

  /** A connection to the records; the store is opened on first use. */
  public AlarmDbConnection getDbConnection(Context cx)
  {
    return new Connection(open());
  }

  /** A connection of the alarm space to the records. */
  public AlarmSpaceConnection getConnection(Context cx)
  {
    return new Connection(open());
  }

  private synchronized AlarmStore open()
  {
    if (store != null) return store;
    File file = new File(Sys.getStationHome(), "alarm/alarm.adb");
    file.getParentFile().mkdirs();
    AlarmStore s = Sys.findService(BAlarmService.TYPE).isPresent() ? new AlarmStore(file, CAPACITY) : new AlarmStore(file);
    try
    {
      s.open();
    }
    catch (IOException e)
    {
      throw new AlarmException("Cannot open alarm database " + file, e);
    }
    store = s;
    return s;
  }

  private synchronized void close()
  {
    if (store == null) return;
    try { store.flush(); }
    catch (IOException e) { log.log(Level.SEVERE, "Cannot flush alarm database", e); }
    store.close();
    store = null;
  }

  private static final class Connection implements AlarmDbConnection, AlarmSpaceConnection
  {
    Connection(AlarmStore store) { this.store = store; }

    public BAlarmRecord getRecord(BUuid uuid)
    {
      try { return store.getRecord(uuid); }
      catch (IOException e) { throw new AlarmException(e); }
    }

    public void append(BAlarmRecord record)
    {
      try { store.append(record); store.flush(); }
      catch (IOException e) { throw new AlarmException(e); }
    }

    public void update(BAlarmRecord record)
    {
      try { store.update(record); store.flush(); }
      catch (IOException e) { throw new AlarmException(e); }
    }

    public Cursor<BAlarmRecord> scan() { return store.scan(); }

    public Cursor<BAlarmRecord> getOpenAlarms() { return store.getOpenAlarms(); }

    public int getRecordCount() { return store.getRecordCount(); }

    public void clearAllRecords(Context cx)
    {
      try { store.clearAllRecords(cx); }
      catch (IOException e) { throw new AlarmException(e); }
    }

    public void clearOldRecords(BAbsTime before, Context cx)
    {
      try { store.clearOldRecords(before, cx); store.flush(); }
      catch (IOException e) { throw new AlarmException(e); }
    }

    public void clearRecord(BUuid uuid, Context cx)
    {
      try { store.clearRecord(uuid, cx); store.flush(); }
      catch (IOException e) { throw new AlarmException(e); }
    }

    public Cursor<BAlarmRecord> getOpenAlarmsForSource(javax.baja.naming.BOrdList source) { return store.getOpenAlarmsForSource(source); }

    public Cursor<BAlarmSource> getOpenAlarmSources()
    {
      java.util.Map<javax.baja.naming.BOrdList, BAlarmRecord> latest = new java.util.LinkedHashMap<>();
      try (Cursor<BAlarmRecord> c = store.getOpenAlarms())
      {
        while (c.next()) latest.put(c.get().getSource(), c.get());
      }
      java.util.Iterator<java.util.Map.Entry<javax.baja.naming.BOrdList, BAlarmRecord>> it = latest.entrySet().iterator();
      return new Cursor<BAlarmSource>()
      {
        public boolean next()
        {
          if (!it.hasNext()) return false;
          java.util.Map.Entry<javax.baja.naming.BOrdList, BAlarmRecord> e = it.next();
          cur = new BAlarmSource(e.getKey(), e.getValue());
          return true;
        }
        public BAlarmSource get() { return cur; }
        private BAlarmSource cur;
      };
    }

    public void close() {}

    private final AlarmStore store;
  }

  /** The most records kept; the oldest are dropped beyond it. */
  private static final int CAPACITY = 250000;

  private AlarmStore store;
}
