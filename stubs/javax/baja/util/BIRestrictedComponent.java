// Stand-in for the framework's utilities (javax.baja.util): a component that checks the parent it is
// added under; the stand-in calls the check when it is added.
package javax.baja.util;

import javax.baja.sys.BComponent;
import javax.baja.sys.Context;

public interface BIRestrictedComponent
{
  void checkParentForRestrictedComponent(BComponent parent, Context cx);
}
