package javax.baja.schedule;

import com.tridium.schedule.ExecutionQueue;

import javax.baja.status.BStatusValue;
import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BValue;
import javax.baja.sys.Clock;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BControlSchedule is a schedule with an output: executing it sets out
 * from the current time (an input "in" with a non-null status overrides
 * the schedule), nextTime and nextValue to the next change, and has it
 * executed again at that time.
 * <p>
 * Subclasses declare the out, in, nextTime and nextValue properties with
 * their own value types.
 */
public abstract class BControlSchedule
  extends BCompositeSchedule
{

////////////////////////////////////////////////////////////////
// Property "lastModified"
////////////////////////////////////////////////////////////////

  /** Slot for the {@code lastModified} property: when the events were last saved. */
  public static final Property lastModified = newProperty(Flags.READONLY, BAbsTime.NULL, null);

  /** Get the {@code lastModified} property. */
  public BAbsTime getLastModified() { return (BAbsTime)get(lastModified); }

  /** Set the {@code lastModified} property. */
  public void setLastModified(BAbsTime v) { set(lastModified, v, null); }

////////////////////////////////////////////////////////////////
// Property "outSource"
////////////////////////////////////////////////////////////////

  /** Slot for the {@code outSource} property: a summary of where out comes from. */
  public static final Property outSource = newProperty(Flags.READONLY | Flags.TRANSIENT, "", null);

  /** Get the {@code outSource} property. */
  public String getOutSource() { return getString(outSource); }

  /** Set the {@code outSource} property. */
  public void setOutSource(String v) { setString(outSource, v, null); }

////////////////////////////////////////////////////////////////
// Action "execute"
////////////////////////////////////////////////////////////////

  /** Slot for the {@code execute} action: queues an execution of the schedule. */
  public static final Action execute = newAction(Flags.HIDDEN, null);

  /** Queues an execution of the schedule on the schedule thread. */
  public void doExecute()
  {
    QUEUE.enqueue(executor);
  }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BControlSchedule.class);

////////////////////////////////////////////////////////////////
// Schedule
////////////////////////////////////////////////////////////////

  /** The scheduled output at the given time. */
  public abstract BStatusValue getOutput(BAbsTime at);

  /** The schedule that gives the output at the given time, the schedule itself for the default output. */
  public abstract BAbstractSchedule getOutputSource(BAbsTime at);

  /** A short description of an output source (the schedule itself or null is the default output). */
  public abstract String getSummary(BAbstractSchedule source);

  /** Publishes the time of the next output change (NULL for none). */
  public abstract void setNextTime(BAbsTime v);

  /** Publishes the value of the next output change. */
  protected abstract void setNextVal(BStatusValue val);

  /**
   * The first time after the given one at which the output changes value,
   * or null when it does not change again.
   */
  public BAbsTime nextCov(BAbsTime after)
  {
    BStatusValue cur = getOutput(after);
    BAbsTime next = after;
    for (int i = 0; i < MAX_STEPS; i++)
    {
      next = nextEvent(next);
      if (next == null || !getOutput(next).equivalent(cur)) return next;
    }
    return null;
  }

////////////////////////////////////////////////////////////////
// Execution
////////////////////////////////////////////////////////////////

  /**
   * Computes out, outSource, nextTime and nextValue for the current time
   * and, while running, has the schedule executed again at nextTime.
   */
  public synchronized void execute()
  {
    BAbsTime now = BAbsTime.now();
    BStatusValue scheduled = getOutput(now);
    BValue in = get("in");
    BStatusValue value = scheduled;
    if (in instanceof BStatusValue && !((BStatusValue)in).getStatus().isNull())
      value = (BStatusValue)in;
    Property outProp = getProperty("out");
    if (outProp != null && !get(outProp).equivalent(value))
      set(outProp, value.newCopy(), null);
    setOutSource(getSummary(getOutputSource(now)));

    // step over events that leave the output as it is
    BAbsTime next = now;
    BStatusValue nextVal = scheduled;
    for (int i = 0; i < MAX_STEPS; i++)
    {
      next = nextEvent(next);
      if (next == null) break;
      nextVal = getOutput(next);
      if (!nextVal.equivalent(scheduled)) break;
    }
    if (next == null) nextVal = scheduled;
    setNextTime(next == null ? BAbsTime.NULL : next);
    setNextVal((BStatusValue)nextVal.newCopy());

    if (ticket != null) ticket.cancel();
    ticket = null;
    if (next != null && isRunning())
      ticket = Clock.schedule(this, BRelTime.make(Math.max(0L, next.getMillis() - now.getMillis())), execute, null);
  }

  @Override
  public void started()
    throws Exception
  {
    super.started();
    execute();
  }

  @Override
  public void stopped()
    throws Exception
  {
    super.stopped();
    if (ticket != null) ticket.cancel();
    ticket = null;
  }

  /** Any change but one of the outputs executes the schedule again. */
  @Override
  protected void scheduleChanged(Property p)
  {
    if (p != null && OUTPUTS.contains(p.getName())) return;
    execute();
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  /** The schedule thread: executions that timers trigger run on it, one at a time, holding the station's lock. */
  public static final ExecutionQueue QUEUE = new ExecutionQueue("Schedule", true);

  private static final java.util.Set<String> OUTPUTS = java.util.Set.of(
    "out", "outSource", "nextTime", "nextValue", "lastModified");

  private final Runnable executor = new Runnable()
  {
    @Override public void run() { synchronized (Sys.LOCK) { if (isRunning()) execute(); } }
    @Override public String toString() { return String.valueOf(getSlotPath()); }
  };

  private Clock.Ticket ticket;
}
