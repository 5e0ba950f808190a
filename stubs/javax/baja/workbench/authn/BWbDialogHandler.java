// Stand-in for the workbench's login dialog agent (javax.baja.workbench.authn.BWbDialogHandler): an
// authentication scheme's agent that gives the input pane for each step of its login.
package javax.baja.workbench.authn;

import javax.baja.security.AuthenticationRealm;
import javax.baja.sys.BIObject;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public abstract class BWbDialogHandler
  extends BObject
{
  public abstract BCredInputPane getPaneForStep(AuthenticationRealm realm, String realmPrefix, int step, BIObject seedInfo);

  @Override public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BWbDialogHandler.class);
}
