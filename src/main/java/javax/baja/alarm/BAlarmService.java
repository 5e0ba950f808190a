package javax.baja.alarm;

import com.tridium.alarm.BAlarmExtStatusJob;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.sys.Context;

import javax.baja.bql.BqlSelect;
import javax.baja.bql.Queryable;
import javax.baja.collection.AbstractTableCursor;
import javax.baja.collection.BITable;
import javax.baja.collection.Column;
import javax.baja.collection.ColumnList;
import javax.baja.collection.Row;
import javax.baja.collection.TableCursor;
import javax.baja.naming.BOrdList;
import javax.baja.naming.OrdQuery;
import javax.baja.naming.OrdTarget;
import javax.baja.sys.BIObject;
import javax.baja.sys.Cursor;
import javax.baja.sys.Property;
import javax.baja.status.BStatus;
import javax.baja.naming.BOrd;
import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BAbstractService;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.Queue;
import javax.baja.util.Worker;

/**
 * BAlarmService is the station's alarm service: it holds the alarm classes (directly or in alarm
 * class folders) and the alarm database, routes each alarm record to the alarm class it names
 * (the default class when there is none of that name), and carries acknowledgements back to the
 * alarm source. Alarm class actions posted to it run one after another on its routing thread.
 */
public class BAlarmService
  extends BAbstractService
  implements BIAlarmClassFolder, Queryable
{
  public static final Property defaultAlarmClass = newProperty(0, new BAlarmClass(), null);
  public BAlarmClass getDefaultAlarmClass() { return (BAlarmClass)get(defaultAlarmClass); }

  public static final Property alarmDb = newProperty(0, new BAlarmDatabase(), null);

  /** When true, alarm updates queued for another station are merged into one. */
  public static final Property coalesceAlarms = newProperty(0, false, null);
  public boolean getCoalesceAlarms() { return getBoolean(coalesceAlarms); }
  public BAlarmDatabase getAlarmDb() { return (BAlarmDatabase)get(alarmDb); }

  /** Route an alarm record to its alarm class. */
  public static final Action routeAlarm = newAction(0, new BAlarmRecord(), null);
  public void routeAlarm(BAlarmRecord record) { invoke(routeAlarm, record, null); }

  /** Acknowledge an alarm record. */
  public static final Action ackAlarm = newAction(0, new BAlarmRecord(), null);
  public void ackAlarm(BAlarmRecord record) { invoke(ackAlarm, record, null); }

  /** Audit an alarm record cleared by force; the context is the user who cleared it. */
  public static final Action auditForceClear = newAction(javax.baja.sys.Flags.HIDDEN, new BAlarmRecord(), null);
  public void auditForceClear(BAlarmRecord record) { invoke(auditForceClear, record, null); }

  public void doAuditForceClear(BAlarmRecord record, Context cx)
  {
    javax.baja.user.BUser user = cx == null ? null : cx.getUser();
    log.info("alarm " + record.getUuid() + " force cleared by " + (user == null ? "?" : user.getUsername()));
  }

  /** The instructions shown with every alarm. */
  public static final Property masterAlarmInstructions = newProperty(0, BAlarmInstructions.NULL, null);
  public BAlarmInstructions getMasterAlarmInstructions() { return (BAlarmInstructions)get(masterAlarmInstructions); }
  public void setMasterAlarmInstructions(BAlarmInstructions v) { set(masterAlarmInstructions, v, null); }

  /** Switch the to-offnormal or to-fault transition of the alarm extensions (a vector of their ords) on or off, in a job. */
  public static final Action enableToOffnormal = newAction(0, new javax.baja.sys.BVector(), null);
  public BOrd enableToOffnormal(javax.baja.sys.BVector extOrds) { return (BOrd)invoke(enableToOffnormal, extOrds, null); }
  public static final Action disableToOffnormal = newAction(0, new javax.baja.sys.BVector(), null);
  public BOrd disableToOffnormal(javax.baja.sys.BVector extOrds) { return (BOrd)invoke(disableToOffnormal, extOrds, null); }
  public static final Action enableToFault = newAction(0, new javax.baja.sys.BVector(), null);
  public BOrd enableToFault(javax.baja.sys.BVector extOrds) { return (BOrd)invoke(enableToFault, extOrds, null); }
  public static final Action disableToFault = newAction(0, new javax.baja.sys.BVector(), null);
  public BOrd disableToFault(javax.baja.sys.BVector extOrds) { return (BOrd)invoke(disableToFault, extOrds, null); }

  public BOrd doEnableToOffnormal(javax.baja.sys.BVector extOrds, Context cx) { return new BAlarmExtStatusJob(this, extOrds, BAlarmTransitionBits.TO_OFFNORMAL, true).submit(cx); }
  public BOrd doDisableToOffnormal(javax.baja.sys.BVector extOrds, Context cx) { return new BAlarmExtStatusJob(this, extOrds, BAlarmTransitionBits.TO_OFFNORMAL, false).submit(cx); }
  public BOrd doEnableToFault(javax.baja.sys.BVector extOrds, Context cx) { return new BAlarmExtStatusJob(this, extOrds, BAlarmTransitionBits.TO_FAULT, true).submit(cx); }
  public BOrd doDisableToFault(javax.baja.sys.BVector extOrds, Context cx) { return new BAlarmExtStatusJob(this, extOrds, BAlarmTransitionBits.TO_FAULT, false).submit(cx); }

  /** The display name of each alarm class, by its name. */
  public java.util.Map<String, String> getAlarmClassDisplayNameMap(Context cx)
  {
    java.util.Map<String, String> map = new java.util.HashMap<>();
    for (BAlarmClass c : getAlarmClasses()) map.put(c.getName(), getAlarmClassDisplayName(c.getName(), cx).getString());
    return map;
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAlarmService.class);

  public static final Logger log = Logger.getLogger("alarm");
  public static final Logger logger = log;

////////////////////////////////////////////////////////////////
// Service
////////////////////////////////////////////////////////////////

  public void serviceStarted() throws Exception
  {
    // the "alarmui" fox channel that alarm consoles reach the station's console recipients through
    if (com.tridium.fox.sys.BFoxChannelRegistry.getPrototype().get("alarmui") == null)
      com.tridium.fox.sys.BFoxChannelRegistry.getPrototype().add("alarmui", new com.tridium.alarm.BAlarmConsoleChannel());
    worker.start("alarm:routing");
  }

  public void serviceStopped() throws Exception
  {
    worker.stop();
  }

  public boolean isFault() { return ((BStatus)get(status)).isFault(); }

  /**
   * 601: the queue that alarm class actions are posted to; 501 "console.limit": the fault text
   * when more consoles are used than allowed, null as there is no limit here.
   */
  @Override
  public Object fw(int i, Object p0, Object p1, Object p2, Object p3)
  {
    if (i == 601) return queue;
    if (i == 501) return null;
    return super.fw(i, p0, p1, p2, p3);
  }

////////////////////////////////////////////////////////////////
// Alarm classes
////////////////////////////////////////////////////////////////

  /** Every alarm class under the service and its alarm class folders. */
  public BAlarmClass[] getAlarmClasses()
  {
    List<BAlarmClass> list = new ArrayList<>();
    collect(this, list);
    return list.toArray(new BAlarmClass[0]);
  }

  private static void collect(BComponent folder, List<BAlarmClass> list)
  {
    for (BComponent kid : folder.getChildComponents())
    {
      if (kid instanceof BAlarmClass) list.add((BAlarmClass)kid);
      else if (kid instanceof BIAlarmClassFolder) collect(kid, list);
    }
  }

  /** The display name of the alarm class of the name (or of the default alarm class). */
  public javax.baja.sys.BString getAlarmClassDisplayName(javax.baja.sys.BString name, Context cx) { return getAlarmClassDisplayName(name.getString(), cx); }

  public javax.baja.sys.BString getAlarmClassDisplayName(String name, Context cx)
  {
    return javax.baja.sys.BString.make(lookupAlarmClass(name).getDisplayName(cx));
  }

  /** The alarm class of the name, or the default alarm class. */
  public BAlarmClass lookupAlarmClass(String name)
  {
    for (BAlarmClass c : getAlarmClasses()) if (c.getName().equals(name)) return c;
    return getDefaultAlarmClass();
  }

////////////////////////////////////////////////////////////////
// Actions
////////////////////////////////////////////////////////////////

  public void doRouteAlarm(BAlarmRecord record)
  {
    route(record);
  }

  /** Routes the record through its alarm class. */
  private void route(BAlarmRecord record)
  {
    lookupAlarmClass(record.getAlarmClass()).routeAlarm(record);
  }

  /**
   * The stored record is marked ack pending and handed to its source; when the source does not
   * acknowledge it through its alarm support, the service acknowledges it and routes the ack
   * through the record's alarm class.
   */
  public void doAckAlarm(BAlarmRecord ack)
  {
    BAlarmRecord rec;
    try (AlarmDbConnection conn = getAlarmDb().getDbConnection(null))
    {
      rec = conn.getRecord(ack.getUuid());
      if (rec == null) rec = (BAlarmRecord)ack.newCopy();
      else if (rec.isAcknowledged()) return;
      rec.setAckState(BAckState.ackPending);
      rec.setAckTime(BAbsTime.now());
      if (!ack.getUser().isEmpty()) rec.setUser(ack.getUser());
      if (conn.getRecord(rec.getUuid()) != null) conn.update(rec);
    }

    BObject source = resolveSource(rec.getSource());
    if (source instanceof BIAlarmSource)
    {
      // false: the source acknowledges later through its alarm support, which routes the ack
      BBoolean done = ((BIAlarmSource)source).ackAlarm(rec);
      if (done == null || !done.getBoolean() || isStoredAcked(rec)) return;
    }
    rec.ack();
    route(rec);
  }

  /** Hand the alarm (such as an ack from another station) to its source. */
  public void doRouteToSource(BAlarmRecord rec)
  {
    BObject source = resolveSource(rec.getSource());
    if (source instanceof BIAlarmSource) ((BIAlarmSource)source).ackAlarm(rec);
  }

  private boolean isStoredAcked(BAlarmRecord rec)
  {
    try (AlarmDbConnection conn = getAlarmDb().getDbConnection(null))
    {
      BAlarmRecord stored = conn.getRecord(rec.getUuid());
      return stored != null && stored.isAcknowledged();
    }
  }

  private static BObject resolveSource(BOrdList source)
  {
    if (source.size() == 0) return null;
    try
    {
      return source.get(0).resolve(Sys.getStation()).get();
    }
    catch (Exception e)
    {
      log.log(Level.FINE, "cannot resolve alarm source " + source, e);
      return null;
    }
  }

////////////////////////////////////////////////////////////////
// Queries
////////////////////////////////////////////////////////////////

  /** A query of the alarm database (see BAlarmDatabase.bqlQuery). */
  @Override
  public BObject bqlQuery(OrdTarget base, OrdQuery query)
  {
    return getAlarmDb().bqlQuery(base, query);
  }

  /**
   * The stored records ("openAlarms": only the open ones) that meet the where clause of the
   * select, in the order of its order by clause, as a table whose columns are the record's
   * properties.
   */
  static AlarmTable select(BAlarmDatabase db, BqlSelect select)
  {
    List<BAlarmRecord> rows = new ArrayList<>();
    try (AlarmDbConnection conn = db.getDbConnection(null))
    {
      Cursor<BAlarmRecord> c = select.getExtent().equals("openAlarms") ? conn.getOpenAlarms() : conn.scan();
      while (c.next()) if (select.matches(c.get())) rows.add((BAlarmRecord)c.get().newCopy());
    }
    select.sort(rows);
    return new AlarmTable(rows);
  }

  /** A table of alarm records. */
  public static final class AlarmTable
    extends BObject
    implements BITable<BAlarmRecord>
  {
    AlarmTable(List<BAlarmRecord> rows) { this.rows = rows; }

    public ColumnList getColumns() { return COLUMNS; }

    public TableCursor<BAlarmRecord> cursor()
    {
      return new AbstractTableCursor<BAlarmRecord>(this)
      {
        protected boolean advanceCursor() { return ++index < rows.size(); }
        public Row<BAlarmRecord> row() { return new AlarmRow(AlarmTable.this, rows.get(index)); }
        int index = -1;
      };
    }

    public Type getType() { return TYPE; }
    public static final Type TYPE = Sys.loadType(AlarmTable.class);

    private final List<BAlarmRecord> rows;
  }

  private static final class AlarmRow implements Row<BAlarmRecord>
  {
    AlarmRow(AlarmTable table, BAlarmRecord rec) { this.table = table; this.rec = rec; }
    public BITable<BAlarmRecord> getTable() { return table; }
    public BAlarmRecord rowObject() { return rec; }
    public BIObject cell(Column column) { return rec.get(column.getName()); }
    public Row<BAlarmRecord> safeCopy() { return this; }
    private final AlarmTable table;
    private final BAlarmRecord rec;
  }

  private static final ColumnList COLUMNS = new ColumnList()
  {
    public int size() { return PROPS.length; }
    public Column get(int index) { String n = PROPS[index].getName(); return () -> n; }
    public Column get(String name) { for (Property p : PROPS) if (p.getName().equals(name)) return () -> name; return null; }
  };
  private static final Property[] PROPS = new BAlarmRecord().getFrozenPropertiesArray();

  private final Queue queue = new Queue();
  private final Worker worker = new Worker(queue);
}
