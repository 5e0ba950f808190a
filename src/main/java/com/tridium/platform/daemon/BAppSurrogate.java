package com.tridium.platform.daemon;

import com.tridium.platform.daemon.message.DeleteAppMessage;
import com.tridium.platform.daemon.message.GetAppListMessage;
import com.tridium.platform.daemon.message.GetAppOutputMessage;
import com.tridium.platform.daemon.message.KillAppMessage;
import com.tridium.platform.daemon.message.RestartAppMessage;
import com.tridium.platform.daemon.message.StartAppMessage;
import com.tridium.platform.daemon.message.StopAppMessage;
import com.tridium.platform.daemon.task.CancelableDaemonSessionTask;
import com.tridium.platform.daemon.task.DaemonSessionTaskListener;

import java.io.InputStream;
import java.net.ConnectException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Logger;

import javax.baja.platform.BStationStatus;
import javax.baja.platform.ICancelHint;
import javax.baja.security.AuthenticationException;
import javax.baja.sys.BComponent;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.Lexicon;
import javax.baja.xml.XElem;

/**
 * An AppSurrogate stands for an application (such as a station) that a platform daemon runs:
 * its state is read from the daemon's application list, and it is started, stopped, restarted,
 * killed and deleted by messages sent through the daemon session.
 *
 * The daemon lists each application as an element named for its type ("station") holding
 * "name", "status", "autostart" and "autorestart" elements, each with a "value" attribute.
 */
public class BAppSurrogate
  extends BComponent
{
  public static final Property appName = newProperty(3, "", null);
  public String getAppName() { return getString(appName); }
  public void setAppName(String v) { setString(appName, v, null); }

  public static final Property appStatus = newProperty(3, BStationStatus.unknown, null);
  public BStationStatus getAppStatus() { return (BStationStatus)get(appStatus); }
  public void setAppStatus(BStationStatus v) { set(appStatus, v, null); }

  public static final Property isAutoStart = newProperty(3, false, null);
  public boolean getIsAutoStart() { return getBoolean(isAutoStart); }
  public void setIsAutoStart(boolean v) { setBoolean(isAutoStart, v, null); }

  public static final Property isAutoRestart = newProperty(3, false, null);
  public boolean getIsAutoRestart() { return getBoolean(isAutoRestart); }
  public void setIsAutoRestart(boolean v) { setBoolean(isAutoRestart, v, null); }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAppSurrogate.class);

////////////////////////////////////////////////////////////////
// Construction
////////////////////////////////////////////////////////////////

  protected BAppSurrogate()
  {
    this.session = null;
  }

  public BAppSurrogate(BDaemonSession session)
  {
    this.session = session;
  }

  public BDaemonSession getDaemonSession() { return session; }

  /**
   * The daemon's name for this kind of application, used as the element name in the application
   * list and as the prefix of its messages: "station" for BStationSurrogate.
   */
  public String getAppType()
  {
    return appType != null ? appType : appTypeOf(getType());
  }

  private static String appTypeOf(Type type)
  {
    String name = type.getTypeName();
    if (name.endsWith("Surrogate")) name = name.substring(0, name.length() - "Surrogate".length());
    return name.isEmpty() ? name : Character.toLowerCase(name.charAt(0)) + name.substring(1);
  }

////////////////////////////////////////////////////////////////
// Application list
////////////////////////////////////////////////////////////////

  /**
   * A surrogate for each application of the type (every application when type is null) that the
   * daemon runs.
   */
  public static BAppSurrogate[] makeAll(Type type, BDaemonSession session)
    throws Exception
  {
    List<BAppSurrogate> result = new ArrayList<>();
    for (XElem elem : list(type, session))
    {
      BAppSurrogate app = make(type, elem.name(), session);
      app.updateFields(elem);
      result.add(app);
    }
    return result.toArray(new BAppSurrogate[0]);
  }

  /**
   * The application elements of the daemon's list: the "applist" answer groups them in an "app"
   * element a type; the answer of one type's servlet holds that type's elements.
   */
  private static XElem[] list(Type type, BDaemonSession session)
    throws Exception
  {
    String typeName = type == null ? null : appTypeOf(type);
    GetAppListMessage msg = new GetAppListMessage(typeName);
    session.sendMessage(msg);
    XElem response = msg.getResponse();
    if (response == null) return new XElem[0];
    List<XElem> result = new ArrayList<>();
    for (XElem group : response.elems("app"))
    {
      String groupType = group.get("type", null);
      if (groupType != null && (typeName == null || typeName.equals(groupType)))
        result.addAll(Arrays.asList(group.elems(groupType)));
    }
    if (result.isEmpty() && typeName != null) result.addAll(Arrays.asList(response.elems(typeName)));
    return result.toArray(new XElem[0]);
  }

  /**
   * The application type of the daemon's name for it ("station"), or null when it has none here.
   */
  public static Type getAppType(String appTypeName)
  {
    return appTypeOf(BStationSurrogate.TYPE).equals(appTypeName) ? BStationSurrogate.TYPE : null;
  }

  /**
   * A surrogate of the application of the element of the daemon's list.
   */
  public static BAppSurrogate make(XElem appElement, BDaemonSession session)
    throws Exception
  {
    BAppSurrogate app = make(getAppType(appElement.name()), appElement.name(), session);
    app.updateFields(appElement);
    return app;
  }

  private static BAppSurrogate make(Type type, String elemName, BDaemonSession session)
    throws Exception
  {
    if (type == null) type = appTypeOf(BStationSurrogate.TYPE).equals(elemName) ? BStationSurrogate.TYPE : TYPE;
    BAppSurrogate app = (BAppSurrogate)type.getTypeClass().getConstructor(BDaemonSession.class).newInstance(session);
    if (app.getType() == TYPE) app.appType = elemName;
    return app;
  }

  /**
   * Read this application's state from the daemon again.
   */
  public void poll()
    throws Exception
  {
    for (XElem elem : list(getType() == TYPE ? null : getType(), session))
    {
      if (elem.name().equals(getAppType()) && getAppName().equals(nameOf(elem)))
      {
        updateFields(elem);
        return;
      }
    }
    setAppStatus(BStationStatus.unknown);
  }

  /**
   * Take this application's state from its element in the daemon's application list.
   */
  public void updateFields(XElem appElement)
  {
    String name = nameOf(appElement);
    if (name != null) setAppName(name);
    XElem elem = appElement.elem("status");
    BStationStatus status = BStationStatus.unknown;
    if (elem != null)
    {
      try { status = BStationStatus.make(elem.get("value")); }
      catch (RuntimeException e) { log.fine("unknown app status " + elem.get("value")); }
    }
    setAppStatus(status);
    elem = appElement.elem("autostart");
    setIsAutoStart(elem != null && elem.getb("value", false));
    elem = appElement.elem("autorestart");
    setIsAutoRestart(elem != null && elem.getb("value", false));
    elem = appElement.elem("logbuffersize");
    if (elem != null) logBufferSize = elem.geti("value", logBufferSize);
  }

  /** The application's name: its element's name attribute. */
  private static String nameOf(XElem appElement) { return appElement.get("name", null); }

  /**
   * The size of the output buffer the daemon keeps of the application, in characters (its
   * "logbuffersize" element; 32768 when the daemon sends none).
   */
  public int getLogBufferSize() { return logBufferSize; }

  /**
   * How long a follow stream of the output waits for more output before it ends, in ms.
   */
  public static int getStreamTimeoutMillis() { return STREAM_TIMEOUT_MILLIS; }

  public static boolean isAnyAppRunning(Type type, BDaemonSession session)
    throws Exception
  {
    for (BAppSurrogate app : makeAll(type, session)) if (app.isAppRunning()) return true;
    return false;
  }

  public static boolean isAnyAppStarting(Type type, BDaemonSession session)
    throws Exception
  {
    for (BAppSurrogate app : makeAll(type, session)) if (app.isAppStarting()) return true;
    return false;
  }

  public static boolean isAnyAppStopping(Type type, BDaemonSession session)
    throws Exception
  {
    for (BAppSurrogate app : makeAll(type, session)) if (app.isAppStopping()) return true;
    return false;
  }

////////////////////////////////////////////////////////////////
// State
////////////////////////////////////////////////////////////////

  public boolean isAppRunning() { return getAppStatus() == BStationStatus.running; }
  public boolean isAppStarting() { return getAppStatus() == BStationStatus.starting; }
  public boolean isAppStopping() { return getAppStatus() == BStationStatus.stopping; }

  /** Not running, starting or stopping. */
  public boolean isAppStopped()
  {
    return !isAppRunning() && !isAppStarting() && !isAppStopping();
  }

  /** Whether the daemon restarts the application when it stops on its own. */
  public boolean isRestartEnabled() { return getIsAutoRestart(); }

  protected static boolean isCanceled(CancelableDaemonSessionTask task)
  {
    return task != null && task.isCanceled();
  }

////////////////////////////////////////////////////////////////
// Commands
////////////////////////////////////////////////////////////////

  public void startAppAsync()
    throws ConnectException, AuthenticationException
  {
    session.sendMessage(new StartAppMessage(getAppType(), getAppName()));
  }

  public void stopAppAsync()
    throws ConnectException, AuthenticationException
  {
    session.sendMessage(new StopAppMessage(getAppType(), getAppName()));
  }

  public void restartAppAsync()
    throws ConnectException, AuthenticationException
  {
    restartAppAsync(false);
  }

  /** Stop (or kill) the application and let the daemon start it again. */
  public void restartAppAsync(boolean kill)
    throws ConnectException, AuthenticationException
  {
    session.sendMessage(new RestartAppMessage(getAppType(), getAppName(), kill));
  }

  /**
   * Sets whether the platform starts the application when it boots and restarts it when it fails;
   * the platform saves the settings.
   */
  public void updateSettings(boolean autoStart, boolean autoRestart)
    throws Exception
  {
    session.sendMessage(new com.tridium.platform.daemon.message.UpdateAppMessage(getAppType(), getAppName(), false, autoStart, autoRestart, true));
    setIsAutoStart(autoStart);
    setIsAutoRestart(autoRestart);
  }

  public void killAppAsync()
    throws ConnectException, AuthenticationException
  {
    session.sendMessage(new KillAppMessage(getAppType(), getAppName()));
  }

  /** The application's output, all of it (following it when asked). */
  public InputStream getAppOutput(boolean follow)
    throws ConnectException, AuthenticationException
  {
    return getAppOutput(follow, false);
  }

  /** The application's console output; follow keeps the stream open for new output. */
  public InputStream getAppOutput(boolean follow, boolean updatesOnly)
    throws ConnectException, AuthenticationException
  {
    return session.getInputStream(new GetAppOutputMessage(getAppType(), getAppName(), follow, updatesOnly));
  }

  /** Start the application and wait until it runs (or fails, or the wait is canceled). */
  public void startApp(ICancelHint cancelHint, DaemonSessionTaskListener listener)
    throws Exception
  {
    CancelableDaemonSessionTask task = begin(listener, "starting", cancelHint);
    try
    {
      startAppAsync();
      poll();
      while (!isAppRunning() && getAppStatus() != BStationStatus.failed && !isCanceled(task))
      {
        Thread.sleep(1000L);
        poll();
      }
    }
    finally
    {
      end(listener, task);
    }
    if (isCanceled(task)) throw new ICancelHint.CanceledException();
  }

  public void stopApp(ICancelHint cancelHint)
    throws ConnectException, AuthenticationException
  {
    stopApp(cancelHint, null);
  }

  /** Stop the application and wait until it is stopped. */
  public void stopApp(ICancelHint cancelHint, DaemonSessionTaskListener listener)
    throws ConnectException, AuthenticationException
  {
    if (isAppStopped()) return;
    CancelableDaemonSessionTask task = begin(listener, "stopping", cancelHint);
    try
    {
      if (!isAppStopping()) stopAppAsync();
      waitStopped(task);
    }
    finally
    {
      end(listener, task);
    }
    if (isCanceled(task)) throw new ICancelHint.CanceledException();
  }

  /** Kill the application and wait until it is stopped. */
  public void killApp(ICancelHint cancelHint, DaemonSessionTaskListener listener)
    throws ConnectException, AuthenticationException
  {
    if (isAppStopped()) return;
    CancelableDaemonSessionTask task = begin(listener, "killing", cancelHint);
    try
    {
      session.sendMessage(new KillAppMessage(getAppType(), getAppName(), true));
      waitStopped(task);
    }
    finally
    {
      end(listener, task);
    }
    if (isCanceled(task)) throw new ICancelHint.CanceledException();
  }

  /** Stop the application if it runs, then have the daemon remove it. */
  public void deleteApp(ICancelHint cancelHint, DaemonSessionTaskListener listener)
    throws ConnectException, AuthenticationException
  {
    stopApp(cancelHint, listener);
    session.sendMessage(new DeleteAppMessage(getAppType(), getAppName()));
  }

  /**
   * Stop every running, starting or stopping application of the type (all when null); return
   * those that were stopped.
   */
  public static BAppSurrogate[] stopAllApps(BDaemonSession session, Type type,
                                            ICancelHint cancelHint, DaemonSessionTaskListener listener)
    throws Exception
  {
    return stopAllApps(session, type, makeAll(type, session), cancelHint, listener);
  }

  public static BAppSurrogate[] stopAllApps(BDaemonSession session, Type type, BAppSurrogate[] apps,
                                            ICancelHint cancelHint, DaemonSessionTaskListener listener)
    throws Exception
  {
    List<BAppSurrogate> stopped = new ArrayList<>();
    for (BAppSurrogate app : apps)
    {
      if (type != null && !app.getType().is(type)) continue;
      if (app.isAppStopped()) continue;
      app.stopApp(cancelHint, listener);
      stopped.add(app);
    }
    return stopped.toArray(new BAppSurrogate[0]);
  }

  private void waitStopped(CancelableDaemonSessionTask task)
    throws ConnectException, AuthenticationException
  {
    try
    {
      poll();
      while (!isAppStopped() && !isCanceled(task))
      {
        Thread.sleep(1000L);
        poll();
      }
    }
    catch (ConnectException | RuntimeException e)
    {
      throw e;
    }
    catch (Exception e)
    {
      throw new BajaRuntimeException(e);
    }
  }

  private CancelableDaemonSessionTask begin(DaemonSessionTaskListener listener, String what, ICancelHint cancelHint)
  {
    if (listener == null) return null;
    CancelableDaemonSessionTask task = new CancelableDaemonSessionTask(lex, "AppSurrogate." + what + ".title",
      "AppSurrogate." + what + ".message", new Object[] { getAppName() }, cancelHint);
    task.setCancelLabel(lex.getText("AppSurrogate." + what + ".cancel"));
    listener.taskStarted(task);
    return task;
  }

  private static void end(DaemonSessionTaskListener listener, CancelableDaemonSessionTask task)
  {
    if (listener != null && task != null) listener.taskFinished(task);
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  private static final int STREAM_TIMEOUT_MILLIS = 5000;
  private int logBufferSize = 32768;

  protected static final Lexicon lex = Lexicon.make("platform");
  protected static final Logger log = Logger.getLogger("platform.daemon");

  protected final BDaemonSession session;
  private String appType;
}
