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
  /** The policy of the name, else the default policy; null when there is neither. */
  public BTuningPolicy getPolicy(String name)
  {
    BValue v = name == null ? null : get(name);
    if (!(v instanceof BTuningPolicy)) v = get("defaultPolicy");
    return v instanceof BTuningPolicy ? (BTuningPolicy)v : null;
  }

  /** The policies the map holds. */
  public BTuningPolicy[] getPolicies() { return getChildren(BTuningPolicy.class); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BTuningPolicyMap.class);
}
