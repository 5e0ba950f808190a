// Stand-in for the framework's trigger modes (javax.baja.control.trigger): a trigger that fires only
// when fired by hand.
package javax.baja.control.trigger;

import javax.baja.sys.BAbsTime;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BManualTriggerMode
  extends BTriggerMode
{
  public static BManualTriggerMode make() { return new BManualTriggerMode(); }
  public static final BManualTriggerMode DEFAULT = new BManualTriggerMode();

  public BManualTriggerMode() {}

  /** Never by itself. */
  public TriggerScheduler makeScheduler(BTimeTrigger trigger)
  {
    return new TriggerScheduler()
    {
      public BAbsTime getNextTriggerTime(BAbsTime last, BAbsTime now) { return BAbsTime.END_OF_TIME; }
    };
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BManualTriggerMode.class);
}
