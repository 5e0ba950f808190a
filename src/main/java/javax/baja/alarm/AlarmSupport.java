package javax.baja.alarm;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.Context;
import javax.baja.sys.ServiceNotFoundException;
import javax.baja.sys.Sys;

/**
 * AlarmSupport makes the alarm records of one alarm source: new offnormal alarms and alerts,
 * returns to normal and acknowledgements, and routes each through the alarm service to the alarm
 * class named by the source's alarm source info. It keeps the records it made.
 */
public class AlarmSupport
{
  public AlarmSupport(BIAlarmSource source, BAlarmSourceInfo info)
  {
    this.source = source;
    this.info = info;
  }

  /** Alarms of the source go to the named alarm class. */
  public AlarmSupport(BIAlarmSource source, String alarmClass)
  {
    this(source, new BAlarmSourceInfo());
    setAlarmClass(alarmClass);
  }

  /** Routes the source's next alarms to the named alarm class. */
  public void setAlarmClass(String alarmClass)
  {
    info.setAlarmClass(alarmClass);
  }

  /** Raises a new offnormal alarm with the given data. */
  public BAlarmRecord newOffnormalAlarm(BFacets data)
  {
    return route(newRecord(data, BSourceState.offnormal));
  }

  /** Raises a new fault alarm with the given data. */
  public BAlarmRecord newFaultAlarm(BFacets data)
  {
    return route(newRecord(data, BSourceState.fault));
  }

  /** Whether the source's alarm class wants a transition to the state acknowledged (true with no alarm service). */
  public boolean isAckRequired(BSourceState state)
  {
    try
    {
      BAlarmClass c = ((BAlarmService)Sys.getService(BAlarmService.TYPE)).lookupAlarmClass(info.getAlarmClass());
      return c == null || c.getAckRequired().includes(state);
    }
    catch (RuntimeException e)
    {
      return true;
    }
  }

  /** Returns the source to normal with the given data. */
  public BAlarmRecord toNormal(BFacets data)
  {
    return toNormal(data, null);
  }

  /** Returns the source to normal, with no more data. */
  public BAlarmRecord toNormal(Context cx)
  {
    return toNormal((BFacets)null, cx);
  }

  /** The ord of the alarm source (a component's absolute ord); the null ord for another source. */
  public javax.baja.naming.BOrd getSourceOrd()
  {
    return source instanceof javax.baja.sys.BComponent ? ((javax.baja.sys.BComponent)source).getAbsoluteOrd() : javax.baja.naming.BOrd.NULL;
  }

  /** Raises an alert: an alarm that is never offnormal, so it needs no return to normal. */
  public BAlarmRecord newAlert(BFacets data)
  {
    return route(newRecord(data, BSourceState.alert));
  }

  /**
   * Returns the source to normal, with the given data: the open alarms of the source are updated
   * to normal (with their normal time); with none open, a normal record is made.
   */
  public BAlarmRecord toNormal(BFacets data, Context cx)
  {
    BAlarmRecord last = null;
    for (BAlarmRecord r : getRecords())
    {
      if (r.isNormal() || r.getSourceState() == BSourceState.alert) continue;
      r.setAlarmTransition(r.getSourceState());
      r.setSourceState(BSourceState.normal);
      r.setNormalTime(BAbsTime.now());
      if (data != null) r.setAlarmData(BFacets.make(r.getAlarmData(), data));
      last = send(r);
    }
    return last != null ? last : route(newRecord(data, BSourceState.normal));
  }

  /** Marks the record acknowledged and routes the acknowledgement; true when done. */
  public boolean ackAlarm(BAlarmRecord record)
  {
    record.ack();
    for (BAlarmRecord r : getRecords())
    {
      if (r == record || !r.getUuid().equals(record.getUuid())) continue;
      r.setAckState(record.getAckState());
      r.setAckTime(record.getAckTime());
      r.setUser(record.getUser());
    }
    log.info("alarm acknowledged: " + record);
    send(record);
    return true;
  }

  /** The records raised through this support, oldest first. */
  public synchronized BAlarmRecord[] getRecords() { return records.toArray(new BAlarmRecord[0]); }

  private BAlarmRecord newRecord(BFacets data, BSourceState state)
  {
    BAlarmRecord r = new BAlarmRecord(((BComponent)source).getAbsoluteOrd(), info.getAlarmClass(),
                                      BFacets.make(info.makeAlarmData(state), data == null ? BFacets.NULL : data), false);
    r.setSourceState(state);
    r.setAlarmTransition(state);
    return r;
  }

  private synchronized BAlarmRecord route(BAlarmRecord record)
  {
    records.add(record);
    return send(record);
  }

  /** Hands the record to the alarm service; without one it is only logged. */
  private BAlarmRecord send(BAlarmRecord record)
  {
    log.info("alarm: " + record);
    try
    {
      ((BAlarmService)Sys.getService(BAlarmService.TYPE)).routeAlarm(record);
    }
    catch (ServiceNotFoundException e)
    {
      log.fine("no alarm service: alarm not routed");
    }
    return record;
  }

  private static final Logger log = Logger.getLogger("alarm");
  private final BIAlarmSource source;
  private final BAlarmSourceInfo info;
  private final List<BAlarmRecord> records = new ArrayList<>();
}
