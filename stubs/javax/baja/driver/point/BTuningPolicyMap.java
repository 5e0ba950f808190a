// Stand-in for the driver framework's tuning (javax.baja.driver.point): a network's tuning policies
// by name; "defaultPolicy" is used for names it does not hold.
package javax.baja.driver.point;

import javax.baja.sys.BComponent;
import javax.baja.sys.BValue;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BTuningPolicyMap
  extends BComponent
{
  /** The policy used for names the map does not hold (a map of a driver of its own overrides it). */
  public static final javax.baja.sys.Property defaultPolicy = newProperty(0, new BTuningPolicy(), null);

  /** The policy of the name, else the default policy; null when there is neither. */
  public BTuningPolicy getPolicy(String name)
  {
    BValue v = name == null ? null : get(name);
    if (!(v instanceof BTuningPolicy)) v = get("defaultPolicy");
    return v instanceof BTuningPolicy ? (BTuningPolicy)v : null;
  }

  /** The policy used for names the map does not hold; null when there is none. */
  public BTuningPolicy getDefaultPolicy()
  {
    BValue v = get("defaultPolicy");
    return v instanceof BTuningPolicy ? (BTuningPolicy)v : null;
  }

  /** The network the map is in, or null. */
  public javax.baja.driver.BDeviceNetwork getNetwork()
  {
    for (javax.baja.sys.BComplex p = getParent(); p != null; p = p.getParent())
      if (p instanceof javax.baja.driver.BDeviceNetwork) return (javax.baja.driver.BDeviceNetwork)p;
    return null;
  }

  /** The policies the map holds. */
  public BTuningPolicy[] getPolicies() { return getChildren(BTuningPolicy.class); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BTuningPolicyMap.class);
}
