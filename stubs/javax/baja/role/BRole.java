// Stand-in for the framework's roles (javax.baja.role.BRole): a role of the role service, whose
// users have its permissions on each category; its identifier is its slot name.
package javax.baja.role;

import javax.baja.security.BPermissionsMap;
import javax.baja.sys.BComponent;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BRole extends BComponent implements BIRole
{
  public static final Property enabled = newProperty(0, true, null);
  public static final Property permissions = newProperty(0, BPermissionsMap.DEFAULT, null);

  public BRole() {}

  public boolean getEnabled() { return getBoolean(enabled); }
  public BPermissionsMap getPermissions() { return (BPermissionsMap)get(permissions); }
  public void setPermissions(BPermissionsMap v) { set(permissions, v, null); }

  public String getRoleIdentifier() { return getName(); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BRole.class);
}
