// Stand-in for the framework's notification (javax.baja.util.BNotification): a struct a station fires to
// the workbench; its handler is the notification's agent.
package javax.baja.util;

import javax.baja.sys.BStruct;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BNotification extends BStruct
{
  /** Raise the notification to the station's users; the stand-in writes its slots to the log. */
  public void raise(boolean ackRequired)
  {
    StringBuilder sb = new StringBuilder("notification:");
    for (javax.baja.sys.Property p : getDynamicPropertiesArray()) sb.append(' ').append(p.getName()).append('=').append(get(p).toString(null));
    java.util.logging.Logger.getLogger("notification").info(sb.toString());
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNotification.class);
}
