// Stand-in for the framework's roles (javax.baja.role.BRoleService): the station service whose
// children are the roles.
package javax.baja.role;

import java.util.ArrayList;
import java.util.List;

import javax.baja.sys.BAbstractService;
import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BRoleService extends BAbstractService implements BIRoleService, javax.baja.util.BIRestrictedComponent
{
  public BRoleService() {}

  public List<String> getEnabledRoleIds()
  {
    List<String> ids = new ArrayList<>();
    for (BComponent c : getChildComponents())
      if (c instanceof BRole && ((BRole)c).getEnabled()) ids.add(((BRole)c).getRoleIdentifier());
    return ids;
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BRoleService.class);
}
