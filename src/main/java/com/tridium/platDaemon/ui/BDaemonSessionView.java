package com.tridium.platDaemon.ui;

import com.tridium.install.BDaemonPlatform;
import com.tridium.install.BRemoteDaemonPlatform;
import com.tridium.platDaemon.SessionSurrogates;
import com.tridium.platform.daemon.BAppSurrogate;
import com.tridium.platform.daemon.BDaemonSession;
import com.tridium.platform.daemon.task.DaemonSessionTask;
import com.tridium.platform.daemon.task.DaemonSessionTaskListener;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import javax.baja.naming.BHost;
import javax.baja.platform.ICancelHint;
import javax.baja.security.AuthenticationException;
import javax.baja.sys.BObject;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.BasicContext;
import javax.baja.sys.Clock;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.workbench.BWbShell;
import javax.baja.workbench.view.BWbView;

/**
 * BDaemonSessionView is the base of the workbench views on a platform daemon session: it keeps the
 * session, the install model of its host and the surrogates of its applications, follows the
 * session's long tasks (and lets them be canceled), and refreshes itself on a timer while shown.
 */
public abstract class BDaemonSessionView
  extends BWbView
  implements DaemonSessionTaskListener, ICancelHint
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDaemonSessionView.class);

  public static final Logger log = Logger.getLogger("platDaemon");

  /** The platform tools' lexicon. */
  protected static final javax.baja.util.Lexicon lexicon = javax.baja.util.Lexicon.make("platDaemon");

  /** A context asking a load to wait until the host's model is loaded. */
  public static final Context BLOCK_UNTIL_LOADED_CX = new BasicContext();

////////////////////////////////////////////////////////////////
// Load
////////////////////////////////////////////////////////////////

  /**
   * Takes the daemon session the view is on and loads the view from it.
   */
  protected final void doLoadValue(BObject value, Context cx)
    throws Exception
  {
    BDaemonSession s = (BDaemonSession)value;
    if (s != session) platform = null;
    session = s;
    doLoadSession(session, cx);
  }

  /**
   * Loads the view from the daemon session.
   */
  protected abstract void doLoadSession(BDaemonSession session, Context cx)
    throws AuthenticationException;

  public BDaemonSession getDaemonSession() { return session; }

  /**
   * The install model of the session's host, loaded from the daemon on first use.
   */
  public BDaemonPlatform getDaemonPlatform()
  {
    if (platform == null)
    {
      try { platform = BRemoteDaemonPlatform.make(session, this); }
      catch (RuntimeException e) { throw e; }
      catch (Exception e) { throw new BajaRuntimeException(e); }
    }
    return platform;
  }

  /**
   * The surrogates of the applications the daemon runs, read from it again.
   */
  public BAppSurrogate[] getAppSurrogates()
  {
    try { return new SessionSurrogates(session).getAll(); }
    catch (RuntimeException e) { throw e; }
    catch (Exception e) { throw new BajaRuntimeException(e); }
  }

  /**
   * True when one of the daemon's applications runs, starts or stops.
   */
  public boolean areAppsRunning()
  {
    try { return new SessionSurrogates(session).areAppsRunning(); }
    catch (RuntimeException e) { throw e; }
    catch (Exception e) { throw new BajaRuntimeException(e); }
  }

  /**
   * Loads the view again from its session.
   */
  public void refresh()
  {
    if (session != null) loadValue(session);
  }

////////////////////////////////////////////////////////////////
// Refresh timer
////////////////////////////////////////////////////////////////

  /**
   * Refreshes the view every REFRESH_PERIOD while it is shown.
   */
  public void startRefreshTimer()
  {
    if (ticket != null) return;
    ticket = Clock.schedulePeriodically(this, REFRESH_PERIOD, refreshAction(), null);
  }

  public void stopRefreshTimer()
  {
    if (ticket != null) ticket.cancel();
    ticket = null;
  }

  public boolean isRefreshTimerRunning() { return ticket != null; }

  /**
   * Starts the refresh timers of the shell's daemon session views on the host again.
   */
  public static void startAllRefreshTimers(BWbShell shell, BHost host)
  {
    for (BDaemonSessionView v : viewsOn(host)) if (v.timerStopped) { v.timerStopped = false; v.startRefreshTimer(); }
  }

  /**
   * Stops the refresh timers of the shell's daemon session views on the host, during an install
   * or a reboot.
   */
  public static void stopAllRefreshTimers(BWbShell shell, BHost host)
  {
    for (BDaemonSessionView v : viewsOn(host)) if (v.isRefreshTimerRunning()) { v.stopRefreshTimer(); v.timerStopped = true; }
  }

  private static List<BDaemonSessionView> viewsOn(BHost host)
  {
    List<BDaemonSessionView> r = new ArrayList<>();
    synchronized (VIEWS)
    {
      for (BDaemonSessionView v : VIEWS)
        if (v.session != null && (host == null || v.session.getHost() == host)) r.add(v);
    }
    return r;
  }

  public void activated()
  {
    super.activated();
    synchronized (VIEWS) { VIEWS.add(this); }
  }

  public void deactivated()
  {
    stopRefreshTimer();
    synchronized (VIEWS) { VIEWS.remove(this); }
    super.deactivated();
  }

  /** The action the refresh timer fires. */
  protected javax.baja.sys.Action refreshAction() { return refreshSession; }

  public static final javax.baja.sys.Action refreshSession = newAction(0, null);
  public void doRefreshSession() { refresh(); }

////////////////////////////////////////////////////////////////
// Authentication
////////////////////////////////////////////////////////////////

  /**
   * The daemon refused the session's credentials: the session is disconnected, so that the next
   * request signs in again, and the view loads again.
   */
  public void reauthenticate(AuthenticationException e)
  {
    log.warning("daemon session " + session + " must sign in again: " + e.getMessage());
    session.disconnect();
    refresh();
  }

////////////////////////////////////////////////////////////////
// DaemonSessionTaskListener and ICancelHint
////////////////////////////////////////////////////////////////

  public void taskStarted(DaemonSessionTask task) { task(task); }
  public void taskUpdated(DaemonSessionTask task) { task(task); }
  public void taskFinished(DaemonSessionTask task) { task(null); }
  public boolean isCancelEnabled() { return true; }

  private void task(DaemonSessionTask task) { currentTask = task; }

  /** The task the session runs for this view now, or null. */
  public DaemonSessionTask getCurrentTask() { return currentTask; }

  public boolean isCanceled() { return canceled; }
  public void cancel() { canceled = true; }
  public void resetCanceled() { canceled = false; }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  private static final BRelTime REFRESH_PERIOD = BRelTime.makeSeconds(10);
  private static final List<BDaemonSessionView> VIEWS = new ArrayList<>();

  private BDaemonSession session;
  private BDaemonPlatform platform;
  private Clock.Ticket ticket;
  private boolean timerStopped;
  private volatile boolean canceled;
  private volatile DaemonSessionTask currentTask;
}
