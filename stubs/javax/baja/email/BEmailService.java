// Stand-in for the email module's service (javax.baja.email): holds the station's email accounts
// as children; an outgoing account sends mail through SMTP (see BOutgoingAccount).
package javax.baja.email;

import java.util.logging.Logger;

import javax.baja.sys.BAbstractService;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BEmailService
  extends BAbstractService
  implements javax.baja.util.BIRestrictedComponent
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BEmailService.class);

  public static final Logger log = Logger.getLogger("email");
}
