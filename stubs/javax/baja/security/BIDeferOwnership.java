// Stand-in for the framework's security (javax.baja.security.BIDeferOwnership): a value that is
// passed on (as an action's argument) to be owned by the one that receives it.
package javax.baja.security;

import javax.baja.sys.BInterface;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public interface BIDeferOwnership
  extends BInterface
{
  Type TYPE = Sys.loadType(BIDeferOwnership.class);
}
