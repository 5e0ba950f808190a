// Stand-in for the framework's control triggers (javax.baja.control.trigger): a component that
// fires its fireTrigger topic as its trigger mode says, while it runs.
package javax.baja.control.trigger;

import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponent;
import javax.baja.sys.Clock;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Topic;
import javax.baja.sys.Type;

public class BTimeTrigger extends BComponent
{
  public static final Property triggerMode = newProperty(0, new BIntervalTriggerMode(), null);
  public BIntervalTriggerMode getTriggerMode() { return (BIntervalTriggerMode)get(triggerMode); }

  public static final Action fireTriggerNow = newAction(Flags.HIDDEN, null);

  public static final Topic fireTrigger = newTopic(0, null);

  public BTimeTrigger() {}
  public BTimeTrigger(BIntervalTriggerMode mode) { set(triggerMode, mode, null); }

  public void started() throws Exception
  {
    super.started();
    ticket = Clock.schedulePeriodically(this, getTriggerMode().getInterval(), fireTriggerNow, null);
  }

  public void stopped() throws Exception
  {
    if (ticket != null) ticket.cancel();
    super.stopped();
  }

  /** When the trigger fires next: one interval after now. */
  public BAbsTime getNextTrigger() { return BAbsTime.now().add(getTriggerMode().getInterval()); }

  /** Fires the trigger when the mode allows it now. */
  public void doFireTriggerNow()
  {
    if (getTriggerMode().isActive(BAbsTime.now())) fire(fireTrigger, null, null);
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BTimeTrigger.class);

  private Clock.Ticket ticket;
}
