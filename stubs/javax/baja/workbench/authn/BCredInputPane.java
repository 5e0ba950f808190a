// Stand-in for the workbench's login input pane (javax.baja.workbench.authn.BCredInputPane): the part
// of the login dialog where a scheme's credentials are typed; subclasses build the fields.
package javax.baja.workbench.authn;

import javax.baja.security.BICredentials;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.pane.BGridPane;

public abstract class BCredInputPane
  extends BGridPane
{
  public BCredInputPane() { super(1); }

  /** The credentials typed in the pane. */
  public final BICredentials extractCredentials() throws Exception { return doGetCredentials(); }

  /** Drops whatever the pane holds (typed secrets, tickets). */
  public final void cleanCredentials() { doCleanCredentials(); }

  protected abstract BICredentials doGetCredentials() throws Exception;
  protected abstract void doCleanCredentials();
  public abstract boolean shouldSaveCredentials();
  public abstract boolean shouldDeleteCredentials();

  @Override public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BCredInputPane.class);
}
