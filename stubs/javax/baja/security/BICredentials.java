// Stand-in for the framework's security API (javax.baja.security): credentials a client logs on with.
package javax.baja.security;

import javax.baja.sys.BInterface;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public interface BICredentials
  extends BInterface
{
  String getUsername();

  Type TYPE = Sys.loadType(BICredentials.class);
}
