package javax.baja.history.db;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.collection.BITable;
import javax.baja.collection.ColumnList;
import javax.baja.collection.TableCursor;
import javax.baja.history.BHistoryConfig;
import javax.baja.history.BHistoryEvent;
import javax.baja.history.BHistorySpace;
import javax.baja.history.HistoryEventListener;
import javax.baja.history.HistorySpaceConnection;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BHistoryDatabase is a history space that stores histories itself.  It
 * tells its listeners of every change (BHistoryEvent).
 */
public abstract class BHistoryDatabase
  extends BHistorySpace
  implements BITable<BHistoryConfig>, javax.baja.dataRecovery.BIDataRecoverySource
{
  public static final Logger log = Logger.getLogger("history.db");

  /** Open a connection to the database; close it when done. */
  public abstract HistoryDatabaseConnection getDbConnection(Context cx);

  public HistorySpaceConnection getConnection(Context cx) { return getDbConnection(cx); }

  /** Open the database (load its index). */
  public abstract void open() throws Exception;

  /** Write out and close the database. */
  public abstract void close();

  public abstract boolean isOpen();

  /** Write the buffered records of all open histories to storage. */
  public abstract void flush();

  /** A cursor over the configs of all histories. */
  public abstract TableCursor<BHistoryConfig> cursor();

  /**
   * Make the config the configuration of its history (the history of its id).
   */
  public void setConfig(BHistoryConfig config)
  {
    try (HistoryDatabaseConnection conn = getDbConnection(null))
    {
      conn.reconfigureHistory(config);
    }
  }

  /** The columns of the config table: the properties of a history config. */
  public ColumnList getColumns()
  {
    BHistoryConfig proto = new BHistoryConfig();
    javax.baja.sys.Property[] props = proto.getPropertiesArray();
    com.tridium.history.collection.HistoryColumns cols = new com.tridium.history.collection.HistoryColumns(props.length);
    for (javax.baja.sys.Property p : props)
      cols.addColumn(new com.tridium.history.collection.PropertyColumn(proto, p, null, null));
    return cols;
  }

////////////////////////////////////////////////////////////////
// Events
////////////////////////////////////////////////////////////////

  public void addHistoryEventListener(HistoryEventListener l) { listeners.addIfAbsent(l); }
  public void removeHistoryEventListener(HistoryEventListener l) { listeners.remove(l); }
  public boolean hasHistoryEventListeners() { return !listeners.isEmpty(); }

  /** Hand the event to each listener; a failing listener does not stop the others. */
  public void fireHistoryEvent(BHistoryEvent event)
  {
    for (HistoryEventListener l : listeners)
    {
      try { l.historyEvent(event); }
      catch (Exception e) { log.log(Level.WARNING, "History event listener failed: " + event, e); }
    }
  }

////////////////////////////////////////////////////////////////
// Data recovery
////////////////////////////////////////////////////////////////

  /** Journal the critical changes with the recorder's data recovery service (it listens to the events). */
  public void setDataRecoveryRecorder(com.tridium.history.BDataRecoveryHistoryRecorder recorder)
  {
    if (this.recorder != null) removeHistoryEventListener(this.recorder);
    this.recorder = recorder;
    addHistoryEventListener(recorder);
  }

  /** The journaled records, by their keys. */
  public void dataRecoverySpy(javax.baja.spy.SpyWriter out, java.util.Iterator<javax.baja.dataRecovery.IDataRecoveryRecord> records)
  {
    while (records.hasNext()) out.prop("record", java.util.Arrays.toString(records.next().getKey()));
  }

  /** Replay a journaled change: the recorder restores it. */
  public boolean dataRecoveryRestore(javax.baja.dataRecovery.IDataRecoveryRecord record)
    throws Exception
  {
    return recorder != null && recorder.restore(this, record);
  }

  public void dataRecoveryRestoreComplete() {}

  private volatile com.tridium.history.BDataRecoveryHistoryRecorder recorder;

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BHistoryDatabase.class);

  private final CopyOnWriteArrayList<HistoryEventListener> listeners = new CopyOnWriteArrayList<>();
}
