package javax.baja.alarm;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.naming.BOrdList;
import javax.baja.status.BStatus;
import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BAbstractService;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;
import javax.baja.sys.Cursor;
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
  implements BIAlarmClassFolder
{
  public static final Property defaultAlarmClass = newProperty(0, new BAlarmClass(), null);
  public BAlarmClass getDefaultAlarmClass() { return (BAlarmClass)get(defaultAlarmClass); }

  public static final Property alarmDb = newProperty(0, new BAlarmDatabase(), null);
  public BAlarmDatabase getAlarmDb() { return (BAlarmDatabase)get(alarmDb); }

  /** Route an alarm record to its alarm class. */
  public static final Action routeAlarm = newAction(0, new BAlarmRecord(), null);
  public void routeAlarm(BAlarmRecord record) { invoke(routeAlarm, record, null); }

  /** Acknowledge an alarm record. */
  public static final Action ackAlarm = newAction(0, new BAlarmRecord(), null);
  public void ackAlarm(BAlarmRecord record) { invoke(ackAlarm, record, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAlarmService.class);

  public static final Logger log = Logger.getLogger("alarm");

////////////////////////////////////////////////////////////////
// Service
////////////////////////////////////////////////////////////////

  public void serviceStarted() throws Exception
  {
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

  /** Routes the record through its alarm class, then counts that class's stored alarms anew. */
  private void route(BAlarmRecord record)
  {
    BAlarmClass alarmClass = lookupAlarmClass(record.getAlarmClass());
    alarmClass.routeAlarm(record);
    updateCounts(alarmClass);
  }

  /** Sets the total, open, in-alarm and unacked counts of the class from the alarm database. */
  private void updateCounts(BAlarmClass alarmClass)
  {
    int total = 0, open = 0, inAlarm = 0, unacked = 0;
    try (AlarmDbConnection conn = getAlarmDb().getDbConnection(null))
    {
      Cursor<BAlarmRecord> c = conn.scan();
      while (c.next())
      {
        BAlarmRecord r = c.get();
        if (!r.getAlarmClass().equals(alarmClass.getName())) continue;
        total++;
        if (r.isOpen()) open++;
        if (r.isAlarm()) inAlarm++;
        if (!r.isAcknowledged() && r.getAckRequired()) unacked++;
      }
    }
    alarmClass.setTotalAlarmCount(total);
    alarmClass.setOpenAlarmCount(open);
    alarmClass.setInAlarmCount(inAlarm);
    alarmClass.setUnackedAlarmCount(unacked);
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

  private final Queue queue = new Queue();
  private final Worker worker = new Worker(queue);
}
