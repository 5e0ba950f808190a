// Stand-in for the framework's roles (javax.baja.role): a role a user holds.
package javax.baja.role;

import javax.baja.sys.BObject;

public interface BIRole
  extends javax.baja.sys.BIObject
{
  /** The role as an object (a component of the role service). */
  default BObject asObject() { return (BObject)this; }
  /** The role's identifier: its name in the role service. */
  default String getRoleIdentifier() { return ((javax.baja.sys.BComponent)this).getName(); }
}
