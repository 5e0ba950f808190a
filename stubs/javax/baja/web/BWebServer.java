// Stand-in for the station's web framework (javax.baja.web): the base of a web server that lives under
// the web service. It starts its engine when it starts, restarts it when a setting changes, and keeps
// the servlets registered with it.
package javax.baja.web;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.sys.Action;
import javax.baja.sys.BAbstractService;
import javax.baja.sys.BComponent;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Clock;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public abstract class BWebServer
  extends BAbstractService
{
  public enum ServerState { stopped, starting, started, stopping, failed }

  public static final Property serverState = newProperty(Flags.READONLY | Flags.TRANSIENT, ServerState.stopped.name(), null);
  public String getServerState() { return getString(serverState); }

  public static final Action restart = newAction(0, null);
  public void restart() { invoke(restart, null, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BWebServer.class);

  public abstract void doStartWebServer() throws Exception;
  public abstract void doStopWebServer() throws Exception;
  public abstract void doStopWebServer(Context context) throws Exception;
  protected abstract void doRegister(BWebServlet servlet);
  protected abstract void doUnregister(BWebServlet servlet);

  /** The web service this server sits under. */
  public BWebService getWebService()
  {
    for (BComponent c = (BComponent)getParent(); c != null; c = (BComponent)c.getParent())
      if (c instanceof BWebService) return (BWebService)c;
    return (BWebService)Sys.getService(BWebService.TYPE);
  }

  public void serviceStarted() throws Exception
  {
    BWebService service = getWebService();
    if (service != null && service.isRunning()) service.registerRunningServlets(this);
    startWebServer();
  }

  public void serviceStopped() throws Exception
  {
    restartTicket.cancel();
    stopWebServer(null);
  }

  public final void register(BWebServlet servlet) { doRegister(servlet); }
  public final void unregister(BWebServlet servlet) { doUnregister(servlet); }

  /** Called by the web service when one of its own properties changed. */
  public final void webServiceConfigurationChanged(Property property, Context context)
  {
    if (!isRunning()) return;
    doWebServiceConfigurationChanged(property, context);
    if (property == BWebService.enabled || isRestartRequired(property, context)) scheduleRestart();
  }

  protected void doWebServiceConfigurationChanged(Property property, Context context) {}

  protected boolean isRestartRequired(Property property, Context context) { return true; }

  public void doRestart(Context cx) throws Exception
  {
    stopWebServer(cx);
    startWebServer();
  }

  protected void scheduleRestart() { scheduleRestart(RESTART_DELAY); }

  protected void scheduleRestart(BRelTime delay) { scheduleRestart(delay, false); }

  protected synchronized void scheduleRestart(BRelTime delay, boolean cacheSessions)
  {
    restartTicket.cancel();
    restartTicket = Clock.schedule(this, delay, restart, null);
  }

  /** Runs a piece of work on a thread of its own, away from the caller. */
  protected void post(Runnable work)
  {
    Thread t = new Thread(work, getName() + ":post");
    t.setDaemon(true);
    t.start();
  }

  private void startWebServer()
  {
    BWebService service = getWebService();
    if (service == null || !service.getEnabled())
    {
      setString(serverState, ServerState.stopped.name(), null);
      return;
    }
    try
    {
      setString(serverState, ServerState.starting.name(), null);
      doStartWebServer();
      setString(serverState, ServerState.started.name(), null);
    }
    catch (Exception e)
    {
      log.log(Level.SEVERE, "Cannot start the web server", e);
      setString(serverState, ServerState.failed.name(), null);
    }
  }

  private void stopWebServer(Context cx) throws Exception
  {
    setString(serverState, ServerState.stopping.name(), null);
    try
    {
      doStopWebServer(cx);
    }
    finally
    {
      setString(serverState, ServerState.stopped.name(), null);
    }
  }

  protected Clock.Ticket restartTicket = Clock.expiredTicket();

  private static final BRelTime RESTART_DELAY = BRelTime.makeSeconds(1);
  private static final Logger log = Logger.getLogger("web");
}
