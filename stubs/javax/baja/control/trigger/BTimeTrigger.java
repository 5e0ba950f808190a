// Stand-in for the framework's control triggers (javax.baja.control.trigger): a component that
// fires its fireTrigger topic when its trigger mode says (the mode's scheduler tells the next time),
// while it runs; fireTriggerNow fires it at once.
package javax.baja.control.trigger;

import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponent;
import javax.baja.sys.Clock;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Topic;
import javax.baja.sys.Type;

public class BTimeTrigger extends BComponent
{
  public static final Property triggerMode = newProperty(0, new BIntervalTriggerMode(), null);
  public BTriggerMode getTriggerMode() { return (BTriggerMode)get(triggerMode); }

  public static final Action fireTriggerNow = newAction(Flags.HIDDEN, null);

  public static final Topic fireTrigger = newTopic(0, null);

  public BTimeTrigger() {}
  public BTimeTrigger(BTriggerMode mode) { set(triggerMode, mode, null); }

  public void started() throws Exception
  {
    super.started();
    scheduleNext();
  }

  public void stopped() throws Exception
  {
    if (ticket != null) ticket.cancel();
    super.stopped();
  }

  public void changed(Property p, Context cx)
  {
    super.changed(p, cx);
    if (isRunning() && p == triggerMode) scheduleNext();
  }

  /** When the trigger fires next, as its mode's scheduler says (END_OF_TIME: never). */
  public BAbsTime getNextTrigger() { return getTriggerMode().makeScheduler(this).getNextTriggerTime(last, BAbsTime.now()); }

  /** Fires the trigger, then waits for the next time. */
  public void doFireTriggerNow()
  {
    last = BAbsTime.now();
    fire(fireTrigger, null, null);
    if (isRunning()) scheduleNext();
  }

  private synchronized void scheduleNext()
  {
    if (ticket != null) ticket.cancel();
    BAbsTime next = getNextTrigger();
    ticket = next.getMillis() >= BAbsTime.END_OF_TIME.getMillis() ? null : Clock.schedule(this, next, fireTriggerNow, null);
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BTimeTrigger.class);

  private Clock.Ticket ticket;
  private BAbsTime last = BAbsTime.NULL;
}
