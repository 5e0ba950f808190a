// Stand-in for the framework's security API (javax.baja.security.BIPreconnectCredentials): credentials
// a client hands over before the session's login starts (a client certificate's alias).
package javax.baja.security;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public interface BIPreconnectCredentials
  extends BICredentials
{
  Type TYPE = Sys.loadType(BIPreconnectCredentials.class);
}
