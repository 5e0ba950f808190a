package javax.baja.alarm;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.Context;

/**
 * AlarmSupport makes the alarm records of one alarm source: new offnormal alarms, returns to
 * normal and acknowledgements. It keeps the records it made.
 */
public class AlarmSupport
{
  public AlarmSupport(BIAlarmSource source, BAlarmSourceInfo info)
  {
    this.source = source;
    this.info = info;
  }

  /** Raises a new offnormal alarm with the given data. */
  public BAlarmRecord newOffnormalAlarm(BFacets data)
  {
    return route(new BAlarmRecord(((BComponent)source).getAbsoluteOrd(), info.getAlarmClass(), data, false));
  }

  /** Returns the source to normal, with the given data. */
  public BAlarmRecord toNormal(BFacets data, Context cx)
  {
    return route(new BAlarmRecord(((BComponent)source).getAbsoluteOrd(), info.getAlarmClass(), data, true));
  }

  /** Marks the record acknowledged. */
  public void ackAlarm(BAlarmRecord record)
  {
    record.ack();
    log.info("alarm acknowledged: " + record);
  }

  /** The records raised through this support, oldest first. */
  public synchronized BAlarmRecord[] getRecords() { return records.toArray(new BAlarmRecord[0]); }

  private synchronized BAlarmRecord route(BAlarmRecord record)
  {
    records.add(record);
    log.info("alarm: " + record);
    return record;
  }

  private static final Logger log = Logger.getLogger("alarm");
  private final BIAlarmSource source;
  private final BAlarmSourceInfo info;
  private final List<BAlarmRecord> records = new ArrayList<>();
}
