// Stand-in for the framework's roles (javax.baja.role.BIRoleService): a service that holds roles.
package javax.baja.role;

import java.util.List;

import javax.baja.sys.BComponent;
import javax.baja.sys.BInterface;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public interface BIRoleService extends BInterface
{
  /** The identifiers of the roles that are enabled. */
  List<String> getEnabledRoleIds();

  /** The service as a component. */
  default BComponent lease(int depth, long timeout) { return ((BComponent)this).lease(depth, timeout); }
  default BComponent lease() { return ((BComponent)this).lease(); }

  Type TYPE = Sys.loadType(BIRoleService.class);
}
