// Stand-in for the framework's status values (javax.baja.status): an object whose value is a status
// value (such as a control point's out).
package javax.baja.status;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public interface BIStatusValue
  extends BIStatus
{
  BStatusValue getStatusValue();

  Type TYPE = Sys.loadType(BIStatusValue.class);
}
