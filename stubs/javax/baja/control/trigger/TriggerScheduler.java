// Stand-in for the framework's control triggers (javax.baja.control.trigger.TriggerScheduler): tells
// when a trigger mode fires next (BAbsTime.END_OF_TIME for never).
package javax.baja.control.trigger;

import javax.baja.sys.BAbsTime;

public abstract class TriggerScheduler
{
  public abstract BAbsTime getNextTriggerTime(BAbsTime last, BAbsTime now);
}
