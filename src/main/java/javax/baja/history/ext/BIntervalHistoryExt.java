package javax.baja.history.ext;

import java.io.IOException;

import javax.baja.control.BControlPoint;
import javax.baja.history.BCollectionInterval;
import javax.baja.history.BHistoryConfig;
import javax.baja.status.BStatusValue;
import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Clock;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BIntervalHistoryExt samples its point on the collection interval of its
 * history config (15 minutes unless set) while active; samples fall on
 * multiples of the interval from the start of the active period.
 */
public abstract class BIntervalHistoryExt
  extends BHistoryExt
{
  /** Takes one sample and schedules the next. */
  public static final Action sample = newAction(Flags.HIDDEN, null);

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BIntervalHistoryExt.class);

  public BIntervalHistoryExt()
  {
    getHistoryConfig().setInterval(BCollectionInterval.make(BRelTime.makeMinutes(15)));
  }

  /** Write one sample of the point's value. */
  protected abstract void writeRecord(BAbsTime timestamp, BStatusValue out) throws IOException;

  public void activated(BAbsTime startTime, BAbsTime currentTime, BStatusValue value)
  {
    this.startTime = startTime;
    scheduleNext(currentTime);
  }

  public void deactivated(BAbsTime currentTime, BStatusValue value)
  {
    cancel();
  }

  /** Interval collection ignores changes between samples. */
  public void pointChanged(BAbsTime timestamp, BStatusValue out)
  {
  }

  public void stopped()
    throws Exception
  {
    cancel();
    super.stopped();
  }

  public void historyConfigChanged(BHistoryConfig config, Property p)
  {
    super.historyConfigChanged(config, p);
    if (p == BHistoryConfig.interval && getActive()) scheduleNext(Clock.time());
  }

  public void doSample()
    throws IOException
  {
    BControlPoint point = getParentPoint();
    if (!getActive() || point == null) return;
    BAbsTime now = Clock.time();
    writeRecord(now, point.getOutStatusValue());
    scheduleNext(now);
  }

  /** Schedule the sample at the next multiple of the interval after now. */
  private void scheduleNext(BAbsTime now)
  {
    cancel();
    if (getHistoryConfig().getInterval().isIrregular()) return;
    BRelTime interval = getHistoryConfig().getInterval().getInterval();
    long step = interval.getMillis();
    long base = (startTime == null) ? now.getMillis() : startTime.getMillis();
    long since = now.getMillis() - base;
    long next = base + (Math.floorDiv(since, step) + 1) * step;
    ticket = Clock.schedule(this, BRelTime.make(next - now.getMillis()), sample, null);
  }

  private void cancel()
  {
    if (ticket != null) ticket.cancel();
    ticket = null;
  }

  private BAbsTime startTime;
  private Clock.Ticket ticket;
}
