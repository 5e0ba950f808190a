// Stand-in for the driver framework's tuning (javax.baja.driver.point): a named set of timing rules
// that proxy points pick by name from their network's tuning policy map.
package javax.baja.driver.point;

import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BTuningPolicy
  extends BComponent
{
  /** How long a value read stays fresh before the proxy is marked stale; zero is never. */
  public static final javax.baja.sys.Property staleTime = newProperty(0, javax.baja.sys.BRelTime.make(0L), null);
  public javax.baja.sys.BRelTime getStaleTime() { return (javax.baja.sys.BRelTime)get(staleTime); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BTuningPolicy.class);

  /** The shortest time between two writes of a proxy; zero is no limit. */
  public static final javax.baja.sys.Property minWriteTime = newProperty(0, javax.baja.sys.BRelTime.make(0L), null);
  public javax.baja.sys.BRelTime getMinWriteTime() { return (javax.baja.sys.BRelTime)get(minWriteTime); }
  public void setMinWriteTime(javax.baja.sys.BRelTime v) { set(minWriteTime, v, null); }

  /** Write the proxy's value when the station starts, when it comes back up, when it is enabled again. */
  public static final javax.baja.sys.Property writeOnStart = newProperty(0, true, null);
  public boolean getWriteOnStart() { return getBoolean(writeOnStart); }
  public static final javax.baja.sys.Property writeOnUp = newProperty(0, true, null);
  public boolean getWriteOnUp() { return getBoolean(writeOnUp); }
  public static final javax.baja.sys.Property writeOnEnabled = newProperty(0, true, null);
  public boolean getWriteOnEnabled() { return getBoolean(writeOnEnabled); }
}
