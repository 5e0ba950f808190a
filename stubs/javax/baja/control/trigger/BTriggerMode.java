// Stand-in for the framework's control triggers (javax.baja.control.trigger.BTriggerMode): how a time
// trigger fires; a mode makes the scheduler that tells the next firing time.
package javax.baja.control.trigger;

import javax.baja.sys.BStruct;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public abstract class BTriggerMode
  extends BStruct
{
  public abstract TriggerScheduler makeScheduler(BTimeTrigger trigger);

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BTriggerMode.class);
}
