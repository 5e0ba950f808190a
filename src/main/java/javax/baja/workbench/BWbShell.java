package javax.baja.workbench;

import java.util.ArrayList;
import java.util.List;

import javax.baja.naming.BOrd;
import javax.baja.naming.OrdTarget;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BWidget;
import javax.baja.ui.BWidgetShell;
import javax.baja.ui.Command;
import javax.baja.ui.HyperlinkInfo;
import javax.baja.workbench.view.BWbView;

/**
 * BWbShell is the top level widget of the workbench: it shows one
 * active view on the active ord, and lets plugins hyperlink to other
 * ords.  BNiagaraWbShell is the desktop implementation.
 */
public abstract class BWbShell
  extends BWidgetShell
  implements javax.baja.ui.BIActiveOrdShell
{
  /** Told of user activity (used for auto logoff). */
  public interface ActivityListener
  {
    void activity();
  }

  /** The workbench shell of a widget: its nearest BWbShell ancestor, or null. */
  public static BWbShell getWbShell(BWidget widget)
  {
    for (BWidget w = widget; w != null; w = w.getParentWidget())
      if (w instanceof BWbShell) return (BWbShell)w;
    return null;
  }

////////////////////////////////////////////////////////////////
// Active view
////////////////////////////////////////////////////////////////

  /** The view shown, or null. */
  public abstract BWbView getActiveView();

  /** The ord of the active view's target (with its view query), or null. */
  public abstract BOrd getActiveOrd();

  /** The resolved target of the active ord, or null. */
  public abstract OrdTarget getActiveOrdTarget();

  /** The id of the active view: the active ord's view query, "" when it names none. */
  public String getActiveViewId()
  {
    OrdTarget t = getActiveOrdTarget();
    javax.baja.naming.ViewQuery q = t == null ? null : t.getViewQuery();
    return q == null ? "" : q.getViewId();
  }

  /** Show the view of this ord. */
  public abstract void hyperlink(HyperlinkInfo info);

  public void hyperlink(BOrd ord) { hyperlink(new HyperlinkInfo(ord)); }

  /** Resolve an ord in the shell's session context. */
  public OrdTarget resolve(BOrd ord) throws Exception { return ord.resolve(getActiveObject()); }

  /** Resolve an ord that opens a session, which signs in with the credentials. */
  public OrdTarget resolve(BOrd ord, javax.baja.security.BICredentials credentials) throws Exception { return resolve(ord); }

  /** The object the active view is on, used as the base of relative ords. */
  public BObject getActiveObject()
  {
    OrdTarget t = getActiveOrdTarget();
    return t == null ? null : t.get();
  }

  public BWbProfile getProfile() { return profile; }
  public void setProfile(BWbProfile p) { profile = p; }

  @Override
  public Context getContext() { return null; }

////////////////////////////////////////////////////////////////
// Commands and hooks
////////////////////////////////////////////////////////////////

  public Command getSaveCommand() { return null; }
  public Command getRefreshCommand() { return null; }
  public Command getBackCommand() { return null; }
  public void syncTree() {}
  /** Sync the nav tree to the active ord; with force, also when the tree shows it already. */
  public void syncTree(boolean force) { syncTree(); }
  public boolean isAppletOrWebStart() { return false; }
  public void enableInput() {}
  public void disableInput() {}

  /**
   * The station of the session warns that it ends the session for inactivity: the user is asked
   * whether to stay connected; true keeps the session.
   */
  public boolean notifyTimeout(BWidget owner, javax.baja.fox.BFoxProxySession session)
  {
    return javax.baja.ui.BDialog.confirm(owner, "Session timeout", "The session to " + session.getHost()
      + " is about to end for inactivity. Stay connected?") == javax.baja.ui.BDialog.YES;
  }

  public void addActivityListener(ActivityListener l) { activityListeners.add(l); }
  public void removeActivityListener(ActivityListener l) { activityListeners.remove(l); }
  protected void fireActivity() { for (ActivityListener l : activityListeners.toArray(new ActivityListener[0])) l.activity(); }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BWbShell.class);

  private BWbProfile profile;
  private final List<ActivityListener> activityListeners = new ArrayList<>();
}
