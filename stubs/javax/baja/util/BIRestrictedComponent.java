// Stand-in for the framework's utilities (javax.baja.util): a component that checks the parent it is
// added under; the stand-in calls the check when it is added.
package javax.baja.util;

import javax.baja.sys.BComponent;
import javax.baja.sys.Context;

public interface BIRestrictedComponent
{
  javax.baja.sys.Type TYPE = javax.baja.sys.Sys.loadType(BIRestrictedComponent.class);

  javax.baja.sys.Type getType();

  default void checkParentForRestrictedComponent(BComponent parent, Context cx) { checkParentForRestrictedComponent(parent, (BComponent)this); }

  /** Only the station's services container may hold a restricted component. */
  static void checkParentForRestrictedComponent(BComponent parent, BComponent component)
  {
    if (!(parent instanceof javax.baja.sys.BServiceContainer))
      throw new javax.baja.sys.IllegalParentException("baja", "IllegalParent", new Object[] { component.getType(), parent.getType() });
  }

  /**
   * Refuses a second child of the component's type under the parent (with subclasses when
   * includeSubclasses).
   */
  static void checkForDuplicates(BComponent parent, BComponent component, boolean includeSubclasses)
  {
    for (BComponent kid : parent.getChildComponents())
    {
      if (kid == component) continue;
      boolean same = includeSubclasses ? kid.getType().is(component.getType()) : kid.getType() == component.getType();
      if (same)
        throw new javax.baja.sys.IllegalChildException("baja", "IllegalChildException.duplicate", new Object[] { component.getType(), parent.getType() });
    }
  }

  /**
   * Refuses a context whose user does not hold every permission (a super user); no context or no
   * user is the station itself.
   */
  static void checkContextForSuperUser(BComponent component, Context cx)
  {
    if (cx != null && cx.getUser() != null && !cx.getUser().getPermissions().isSuperUser())
      throw new javax.baja.security.PermissionException("Only a super user may place " + component.getType());
  }
}
