/*
 * Keeps a connection from a NiagaraStation's device extension to that station's remote platform
 * daemon, and reflects the outcome in this component's status, fault cause and ping health.
 * Callers get a connected session through getDaemonSession, which retries
 * createOrConnectDaemonSession. That method reuses the current session, or rebuilds it when the
 * station's remote host or bootstrap mode changes, and follows an SSL-required redirect to a
 * secure port. Session listener callbacks, pings run on the worker, and station health changes
 * seen by an inner subscriber feed pingOk, pingFail, setFault and clearFault. updateStatus then
 * folds station, network-extension, health and fatal-fault state into status bits, and session
 * creation and ping bookkeeping synchronize on one shared monitor object.
 */
package com.tridium.provisioningNiagara;

import com.tridium.authn.SimpleAuthenticationClient;
import com.tridium.nd.BNiagaraNetwork;
import com.tridium.nd.BNiagaraStation;
import com.tridium.nd.TransientExemptionApprover;
import com.tridium.platcrypto.daemon.wb.BDaemonSecureSession;
import com.tridium.platform.BIPlatformConnection;
import com.tridium.platform.daemon.BDaemonSession;
import com.tridium.platform.daemon.DaemonSSLRequiredException;
import com.tridium.platform.daemon.DaemonSessionListener;
import com.tridium.platform.daemon.NiagaraPlatformDaemon;
import com.tridium.platform.daemon.message.XmlResponseMessage;
import com.tridium.util.RetryUtil;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.alarm.AlarmSupport;
import javax.baja.alarm.BAlarmRecord;
import javax.baja.alarm.BAlarmSourceInfo;
import javax.baja.driver.BDeviceExt;
import javax.baja.driver.ping.BIPingable;
import javax.baja.driver.ping.BPingHealth;
import javax.baja.driver.ping.BPingMonitor;
import javax.baja.naming.BHost;
import javax.baja.net.HttpsConnection;
import javax.baja.nre.annotations.AgentOn;
import javax.baja.nre.annotations.NiagaraAction;
import javax.baja.nre.annotations.NiagaraActions;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.nre.security.ExemptionHandler;
import javax.baja.platform.PlatformDaemon;
import javax.baja.security.AuthenticationException;
import javax.baja.security.BUsernameAndPassword;
import javax.baja.status.BStatus;
import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComponent;
import javax.baja.sys.BComponentEvent;
import javax.baja.sys.BIMixIn;
import javax.baja.sys.BIcon;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.ServiceNotFoundException;
import javax.baja.sys.Subscriber;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BFormat;
import javax.baja.util.IFuture;
import javax.baja.util.Invocation;
import javax.baja.util.Lexicon;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocketFactory;

/**
 * BPlatformConnection manages a connection to a remote Daemon.
 */
@NiagaraType
    (
        agent=@AgentOn(types={"niagaraDriver:NiagaraStation"})
    )
@NiagaraProperties({
  @NiagaraProperty(
    name = "status",
    type = "baja:Status",
    defaultValue = "BStatus.ok",
    flags = 75
  ),
  @NiagaraProperty(
    name = "faultCause",
    type = "String",
    defaultValue = "",
    flags = 3
  ),
  @NiagaraProperty(
    name = "port",
    type = "int",
    defaultValue = "5011"
  ),
  @NiagaraProperty(
    name = "credentials",
    type = "baja:UsernameAndPassword",
    defaultValue = "new BUsernameAndPassword()"
  ),
  @NiagaraProperty(
    name = "secure",
    type = "boolean",
    defaultValue = "true"
  ),
  @NiagaraProperty(
    name = "health",
    type = "driver:PingHealth",
    defaultValue = "new BPingHealth()",
    flags = 65
  ),
  @NiagaraProperty(
    name = "alarmSourceInfo",
    type = "alarm:AlarmSourceInfo",
    defaultValue = "initAlarmSourceInfo()"
  ),
  @NiagaraProperty(
    name = "worker",
    type = "provisioningNiagara:PlatformWorker",
    defaultValue = "new BPlatformWorker()",
    flags = 4
  )
})
@NiagaraActions
({
  @NiagaraAction(
    name = "ping",
    flags = 16
  ),
  @NiagaraAction(
    name = "ackAlarm",
    parameterType = "alarm:AlarmRecord",
    defaultValue = "new BAlarmRecord()",
    returnType = "baja:Boolean",
    flags = 4
  )
})
public class BPlatformConnection
   extends BDeviceExt
   implements BIMixIn,
              BIPingable,
              DaemonSessionListener,
              BIPlatformConnection
{
  /*- class BPlatformConnection properties{{{ -*/
  //region Properties

  public static final Property status = newProperty(75, BStatus.ok, null);
  public static final Property faultCause = newProperty(3, "", null);
  // The default daemon port here is the same value getSSLPort falls back to when it cannot read a
  // port from a redirect location.
  public static final Property port = newProperty(0, 5011, null);
  public static final Property credentials = newProperty(0, new BUsernameAndPassword(), null);
  public static final Property secure = newProperty(0, true, null);
  public static final Property health = newProperty(65, new BPingHealth(), null);
  // The alarm source info is built once by initAlarmSourceInfo when the static slot is created.
  public static final Property alarmSourceInfo = newProperty(0, initAlarmSourceInfo(), null);
  // Ping invocations are queued on this worker through post, so they do not run on the caller's
  // thread.
  public static final Property worker = newProperty(4, new BPlatformWorker(), null);

  public BStatus getStatus() { return (BStatus)get(status); }
  public void setStatus(BStatus v) { set(status, v, null); }
  
  public String getFaultCause() { return getString(faultCause); }
  public void setFaultCause(String v) { setString(faultCause, v, null); }
  
  public int getPort() { return getInt(port); }
  public void setPort(int v) { setInt(port, v, null); }
  
  public BUsernameAndPassword getCredentials() { return (BUsernameAndPassword)get(credentials); }
  public void setCredentials(BUsernameAndPassword v) { set(credentials, v, null); }
  
  public boolean getSecure() { return getBoolean(secure); }
  public void setSecure(boolean v) { setBoolean(secure, v, null); }
  
  public BPingHealth getHealth() { return (BPingHealth)get(health); }
  public void setHealth(BPingHealth v) { set(health, v, null); }
  
  public BAlarmSourceInfo getAlarmSourceInfo() { return (BAlarmSourceInfo)get(alarmSourceInfo); }
  public void setAlarmSourceInfo(BAlarmSourceInfo v) { set(alarmSourceInfo, v, null); }
  
  public BPlatformWorker getWorker() { return (BPlatformWorker)get(worker); }
  public void setWorker(BPlatformWorker v) { set(worker, v, null); }
  
  //endregion Properties

  //region Actions

  public static final Action ping = newAction(16, null);
  public static final Action ackAlarm = newAction(4, new BAlarmRecord(), null);
  
  public void ping() { invoke(ping, null, null); }
  // The BBoolean result comes from the health object through doAckAlarm.
  public BBoolean ackAlarm(BAlarmRecord parameter) { return (BBoolean)invoke(ackAlarm, parameter, null); }

  //endregion Actions
  /*- class BPlatformConnection properties }}}-*/
  
  //region Constructor

  ////////////////////////////////////////////////////////////////
  // Construction
  ////////////////////////////////////////////////////////////////
  
  public Type getType() { return TYPE; }

  /**
   * Return the lexicon display name "PlatformConnection".
   */
  public String getDisplayNameInParent(Context cx)
  {
    return Lexicon.make(TYPE.getModule(), cx).getText("PlatformConnection");
  }

  /**
   * Only allow under BNiagaraStation.
   */
  @Override
  public boolean isParentLegal(BComponent parent)
  {
    // getNiagaraStation casts getDevice to BNiagaraStation, and this parent check is what keeps
    // that cast valid for a placed component.
    return (parent instanceof BNiagaraStation);
  }

  //endregion Constructor

  //region Start and Stop

  ////////////////////////////////////////////////////////////////
  // Component
  ////////////////////////////////////////////////////////////////

  /**
   * Starts subscribers
   */
  @Override
  public void started() throws Exception
  {
    // An older slot of this name may still be present in saved configurations, so it is removed
    // before the component does anything else.
    Property p = getProperty("pingTrigger"); // legacy slot
    if (p != null)
    {
      remove(p);
    }

    // The subscriber starts watching the parent station as soon as it is built, so stopped must
    // unsubscribe it to end those callbacks.
    this.healthSubscriber = new HealthSubscriber();

    // Fatal-fault detection runs before updateStatus, so the FAULT bit that updateStatus derives
    // from the fatal flag is already correct on the first pass.
    checkFatalFault();
    updateStatus();
  }

  /**
   * Stops subscribers.
   */
  @Override
  public void stopped()
  {
    if (this.healthSubscriber != null)
    {
      this.healthSubscriber.unsubscribeAll();
      this.healthSubscriber = null;
    }
    synchronized (sessionMonitor)
    {
      // The close runs under the same monitor that createOrConnectDaemonSession holds, so a
      // session cannot be half-built while it is being torn down.
      reset();
    }
  }

  /**
   * changed - if port, credentials or secure change, reset;
   * if status changes, update the station's provisioning extensions.
   */
  @Override
  public void changed(Property property, Context context)
  {
    super.changed(property, context);
    if (!isRunning())
    {
      // Property edits made while the component is stopped do not touch the session; started
      // rebuilds the state instead.
      return;
    }

    // applyingSSLRedirect is set while createOrConnectDaemonSession stores the redirected port and
    // secure flag; without this check, those writes would close the session that has just
    // connected.
    if ((property == port || property == credentials || property == secure) && !applyingSSLRedirect)
    {
      reset();
      if (property == secure)
      {
        synchronized (sessionMonitor)
        {
          daemonSession = null;
        }
      }
      if (property == credentials)
      {
        // A new credential may fix an authentication fault, so the fault is cleared and status is
        // recomputed, which also sets FAULT again if the user name is blank.
        clearFault();
        updateStatus();
      }
    }
    else if (property == status)
    {
      // Provisioning extensions on the same station take part of their status from this
      // connection, so each one is asked to recompute it.
      BNiagaraStation station = getNiagaraStation();
      for (BDeviceExt ext : station.getDeviceExts())
      {
        if (ext instanceof BProvisioningStationExt)
        {
          try
          {
            ext.updateStatus();
          }
          catch (Throwable tt)
          {
            // A failure in one extension is printed and the loop goes on, so the other extensions
            // still update.
            tt.printStackTrace();
          }
        }
      }
    }
  }

  //endregion Start and Stop

  //region BIPingable Support

  @Override
  public IFuture post(Action action, BValue argument, Context cx)
  {
    if (action == ping)
    {
      synchronized (sessionMonitor)
      {
        // pingActive lets only one ping sit queued or run at a time; a second request while one is
        // pending returns null instead of a future, and doPing's finally block clears the flag.
        if (!pingActive)
        {
          pingActive = true;
          return getWorker().postAsync(new Invocation(this, ping, null, null));
        }
        else
        {
          return null;
        }
      }
    }

    return super.post(action, argument, cx);
  }

  /**
   * If not operational, exit.
   * Otherwise, ping device.
   */
  public void doPing()
  {
    try
    {
      if (!isRunning() || isFatalFault() || isDisabled())
      {
        // The finally block still clears pingActive on this early return, so later pings can be
        // posted again.
        return;
      }
      try
      {
        // getDaemonSession stores the session it creates in daemonSession, which is why that field
        // is checked right after the call.
        getDaemonSession();
        if (daemonSession != null)
        {
          daemonSession.connect();
          // Sending an empty message batch makes a round trip to the daemon. Failures are not
          // handled here; they reach this connection through the session listener callbacks.
          daemonSession.sendMessages(new XmlResponseMessage[] {}, BDaemonSession.DEFAULT_TIMEOUT);
        }
      }
      catch (Exception e)
      {
      }
    }
    finally
    {
      synchronized (sessionMonitor)
      {
        pingActive = false;
      }
    }
  }

  @Override
  public BPingMonitor getMonitor()
  {
    return getNetwork().getMonitor();
  }

  @Override
  public void pingOk()
  {
    // Ping successes are ignored while the parent station is not running.
    if (getDevice().isRunning())
    {
      getHealth().pingOk();
      clearFault();

      // Status is recomputed only when the DOWN bit is set, since updateStatus is what clears DOWN
      // once the health no longer reports failure.
      if (getStatus().isDown())
      {
        updateStatus();
      }
    }
  }

  @Override
  public void pingFail(String cause)
  {
    getHealth().pingFail(cause);
  }

  @Override
  public BBoolean doAckAlarm(BAlarmRecord ackRequest)
  {
    return getHealth().doAckAlarm(ackRequest);
  }

  private static BAlarmSourceInfo initAlarmSourceInfo()
  {
    BAlarmSourceInfo asi = new BAlarmSourceInfo();
    // The source name joins the display names of three successive ancestors with spaces.
    asi.setSourceName(BFormat.make("%parent.parent.parent.displayName% %parent.parent.displayName% %parent.displayName%"));
    asi.setToOffnormalText(BFormat.make("%lexicon(driver:pingFail)%")); // this is driver module
    asi.setToNormalText(BFormat.make("%lexicon(driver:pingSuccess)%")); // this is driver module
    return asi;
  }

  //endregion BIPingable Support

  //region State Query Methods

  public final boolean isDown()
  {
    return getStatus().isDown();
  }

  public final boolean isDisabled()
  {
    return getStatus().isDisabled();
  }

  public final boolean isFault()
  {
    return getStatus().isFault();
  }

  protected void setFault(String cause)
  {
    // Only the first cause is kept: while FAULT is already set, later calls change neither the
    // bits nor the fault cause.
    if (!getStatus().isFault())
    {
      int bits = getStatus().getBits();
      bits |= BStatus.FAULT;
      setFaultCause(cause);
      setStatus(BStatus.make(bits));
    }
  }

  protected void clearFault()
  {
    // A fatal fault is never cleared here, and neither is a fault while the parent station is
    // itself in fault, so the connection cannot look healthier than its station.
    if (!fatalFault())
    {
      if (getStatus().isFault())
      {
        if (!getNiagaraStation().isFault()) // don't clear fault if NiagaraStation is in fault
        {
          int bits = getStatus().getBits();
          bits &= ~BStatus.FAULT;
          setFaultCause("");
          setStatus(BStatus.make(bits));
        }
      }
    }
  }

  public final boolean isUnoperational()
  {
    // True when any one of the three states holds; a DOWN status alone does not make the
    // connection unoperational.
    return isFatalFault() || isFault() || isDisabled();
  }

  public final boolean isFatalFault()
  {
    return fatalFault();
  }

  private void checkFatalFault()
  {
    // Once the fatal flag is set, no further checks run, so the first fatal cause recorded stays
    // in the fault cause.
    if (fatalFault())
    {
      return;
    }

    try
    {
      // The provisioning network extension is found as a station service. If it is missing, it is
      // not treated as fatal here; updateStatus reports it as an ordinary fault.
      BProvisioningNiagaraNetworkExt nwExt = (BProvisioningNiagaraNetworkExt)Sys.getService(BProvisioningNiagaraNetworkExt.TYPE);
      if (nwExt.isFatalFault())
      {
        fatalFault(true);
        setFaultCause("Network extension fault: " + nwExt.getFaultCause());
        return;
      }
    }
    catch(ServiceNotFoundException e)
    {
    }

    // The checks run in a fixed order and the first one that fails sets the fatal flag and its
    // cause: network extension, then station presence, station fatal fault, network presence, and
    // network fatal fault.
    if (getNiagaraStation() == null)
    {
      fatalFault(true);
      setFaultCause("Not under NiagaraStation");
      return;
    }

    if (getNiagaraStation().isFatalFault())
    {
      fatalFault(true);
      setFaultCause("Device fault: " + getNiagaraStation().getFaultCause());
      return;
    }

    if (getNiagaraNetwork() == null)
    {
      fatalFault(true);
      setFaultCause("Not under NiagaraNetwork");
      return;
    }

    if (getNiagaraNetwork().isFatalFault())
    {
      fatalFault(true);
      setFaultCause("Network fault: " + getNiagaraNetwork().getFaultCause());
    }
  }

  public BNiagaraStation getNiagaraStation()
  {
    return (BNiagaraStation)getDevice();
  }

  public BNiagaraNetwork getNiagaraNetwork()
  {
    return (BNiagaraNetwork)getNetwork();
  }

  //endregion State Query Methods

  //region Connection Management Methods

  /**
   * Get the daemon session, connecting or reconnecting if needed.
   *
   * @return the D/2 session, or null if not operational
   */
  public BDaemonSession getDaemonSession() throws Exception, AuthenticationException
  {
    // The provisioning network extension must be present here; if the service lookup fails, its
    // exception reaches the caller instead of a null session.
    BProvisioningNiagaraNetworkExt ext = (BProvisioningNiagaraNetworkExt) Sys.getService(BProvisioningNiagaraNetworkExt.TYPE);
    return getDaemonSession(ext.getConnectTimeout(), ext.getSocketTimeout(), true);
  }

  /**
   * Get the daemon session with custom timeouts
   *
   * @param connectionTimeout The connection timeout (ms) passed to the retry logic.
   * @param socketTimeout The socket timeout (ms). Socket waits will time out if it takes longer than this timeout.
   * @param doHealthCheck Whether to skip the connection when not running, fatally faulted or disabled.
   *
   * @return the D/2 session, or null if not operational
   */
  public BDaemonSession getDaemonSession(int connectionTimeout, int socketTimeout, boolean doHealthCheck) throws Exception, AuthenticationException
  {
    // When doHealthCheck is false, a session can be opened even while the connection is disabled
    // or fatally faulted.
    if (doHealthCheck && (!isRunning() || isFatalFault() || isDisabled()))
    {
      return null;
    }

    // Retry creating/connecting the session with exponential backoff; authentication
    // and SSL failures are rethrown instead of retried.
    return (BDaemonSession) RetryUtil.make(
        () -> createOrConnectDaemonSession(socketTimeout),
        exception ->
        {
          if (exception instanceof AuthenticationException)
          {
            // Do not retry failed credentials
            throw exception;
          }
          if (exception instanceof BDaemonSession.DaemonConnectException && exception.getCause() instanceof SSLException)
          {
            // Problem deep in the connection trail; give up
            throw exception;
          }
          // This is likely a transient error; try again
          return exception;
        },
        RetryUtil.EXPONENTIAL_250MS_WAIT,
        connectionTimeout)
        .call();
  }

  /**
   * Returns a daemon session. Creates a new one if a daemon session isn't available or the host changed. Connects to the
   * daemon session if the daemon session isn't connected.
   * @param socketTimeout the socket timeout to use when connecting
   * @return the connected daemon session
   * @throws Exception
   */
  private BDaemonSession createOrConnectDaemonSession(int socketTimeout) throws Exception
  {
    synchronized (sessionMonitor)
    {
      try
      {
        // The current session is reused only if it is for the station's current remote host and
        // was built in the station's current bootstrap mode. A change in either one drops the
        // session and builds a new one.
        if ((this.daemonSession != null)
           && getNiagaraStation().getRemoteHost().equals(this.daemonSession.getHost())
           && (getNiagaraStation().getBootstrap() == this.bootstrap))
        {
          if (!this.daemonSession.isConnected())
          {
            logger.info(() -> String.format("Connecting to existing daemon session [%s:%s]",
                this.daemonSession.getRemoteHost(), this.daemonSession.getRemotePort()));
            this.daemonSession.connect(socketTimeout);
          }
        }
        else
        {
          // Any old session is closed and its listener removed before a new one is built, so
          // callbacks from a stale session stop reaching this connection.
          reset();

          BHost host = getNiagaraStation().getRemoteHost();
          try
          {
            this.daemonSession = makeDaemonSession(host, getPort(), getSecure());
            connect(this.daemonSession, socketTimeout);
          }
          catch (DaemonSSLRequiredException e)
          {
            Integer newPort = getSSLPort(e.getNewLocation());
            this.daemonSession = makeDaemonSession(host, newPort, true);
            connect(this.daemonSession, socketTimeout);

            // The flag is set only around the two property writes, so changed skips its reset for
            // them; the finally block clears it even if a write throws.
            applyingSSLRedirect = true;
            try
            {
              setSecure(true);
              setPort(newPort);
            }
            finally
            {
              applyingSSLRedirect = false;
            }
          }
        }
        // On the reuse path the session is returned even when it was already connected, without
        // any new round trip.
        return this.daemonSession;
      }
      catch (Exception e)
      {
        // Any failure closes and forgets the session before rethrowing, so the next call starts
        // from a new session rather than a half-connected one.
        reset();
        throw e;
      }
    }
  }

  private BDaemonSession makeDaemonSession(BHost host, int port, boolean secure) throws Exception
  {
    // The mode is recorded for each new session so createOrConnectDaemonSession can detect a later
    // change in the station's bootstrap setting.
    bootstrap = getNiagaraStation().getBootstrap();

    SSLSocketFactory factory = null;
    // Outside bootstrap mode the factory stays null, and that null is what a secure session
    // receives through setSSLSocketFactory.
    if (bootstrap)
    {
      try
      {
        // In bootstrap mode, give the default socket factory a transient
        // exemption approver for the presented certificate.
        factory = AccessController.doPrivileged((PrivilegedExceptionAction<SSLSocketFactory>) () ->
        {
          SSLSocketFactory sslSocketFactory = (SSLSocketFactory)HttpsConnection.getDefaultSocketFactory();
          // The approver is installed only when the default factory implements ExemptionHandler;
          // any other factory is returned as it is.
          if (sslSocketFactory instanceof ExemptionHandler)
          {
            ((ExemptionHandler) sslSocketFactory).setExemptionApprover(new TransientExemptionApprover());
          }

          return sslSocketFactory;
        });
      }
      catch (PrivilegedActionException e)
      {
        // The checked exception thrown inside the privileged block is unwrapped so callers see the
        // original exception type.
        throw e.getException();
      }
    }

    if (secure)
    {
      BDaemonSecureSession session = (BDaemonSecureSession) BDaemonSecureSession.make(host, port);
      session.setSSLSocketFactory(factory);
      return session;
    }
    else
    {
      // A plain session ignores the factory prepared above.
      return BDaemonSession.make(host, port);
    }
  }

  private Integer getSSLPort(String newLocation)
  {
    int defaultPort = 5011;
    try
    {
      // Only https locations shorter than MAX_HOST_LENGTH are parsed; anything else falls back to
      // the default port.
      if ((newLocation != null) && (newLocation.length() < MAX_HOST_LENGTH) && newLocation.startsWith("https://"))
      {
        int lastIdx = newLocation.lastIndexOf(":");
        if (lastIdx > 0)
        {
          return Integer.valueOf(newLocation.substring(lastIdx + 1, newLocation.length() - 1));
        }
      }
    }
    catch (Exception e)
    {
    }
    return defaultPort;
  }

  private void connect(BDaemonSession session, int socketTimeout) throws Exception
  {
    logger.info(() -> String.format("Connecting to new daemon session [%s:%s]",
        daemonSession.getRemoteHost(), daemonSession.getRemotePort()));

    BUsernameAndPassword credentials = getCredentials();
    // The password is read inside a privileged block, and a new username-and-password object
    // carrying the plain value is built for the session and the authentication client.
    final BUsernameAndPassword genericCredentials =
        new BUsernameAndPassword(
            credentials.getUsername(),
            AccessController.doPrivileged((PrivilegedAction<String>) credentials.getPassword()::getValue));

    // The listener is registered before connecting so connection success and errors during this
    // connect reach the callbacks below.
    session.addListener(this);
    session.setCredentials(genericCredentials, true, socketTimeout);
    session.setAuthenticationClient(new SimpleAuthenticationClient(genericCredentials));

    // After connect, this connection receives the session's listener callbacks
    // (sessionConnected, sessionDisconnected, etc)
    session.connect(socketTimeout);
  }

  /**
   * @return PlatformDaemon.
   */
  public PlatformDaemon getPlatformDaemon() throws Exception
  {
    // The null check and the retries of getDaemonSession apply here as well, so a disabled or
    // fatally faulted connection passes a null session on to NiagaraPlatformDaemon.make.
    return NiagaraPlatformDaemon.make(getDaemonSession(), null);
  }

  /**
   * Resets/closes the daemon session, so the next call to getDaemonSession() will reconnect
   */
  public void reset()
  {
    if (daemonSession != null)
    {
      try
      {
        // The listener is removed before closing, so closing the session does not send this
        // connection a disconnect callback.
        daemonSession.removeListener(this);
        daemonSession.close();
      }
      catch (Exception e)
      {
      }
    }
    // The field is cleared even when removing the listener or closing throws, so the next
    // getDaemonSession always builds a new session.
    daemonSession = null;
  }

  @Override
  public void sessionConnected(BDaemonSession session)
  {
    pingOk();
  }

  @Override
  public void sessionDisconnected(BDaemonSession session)
  {
    // While disabled, a disconnect is not counted as a health failure.
    if (getStatus().isDisabled())
    {
      return;
    }
    // Marking the health down is what makes updateStatus set the DOWN bit, as long as the health
    // then reports a failure.
    getHealth().setDown(true);

    updateStatus();
  }

  @Override
  public void sessionConnectionError(BDaemonSession session, Throwable cause)
  {
    if (getStatus().isDisabled())
    {
      return;
    }
    Logger.getLogger("provisioningNiagara").log(Level.FINE, "Session connection error", cause);

    if (cause instanceof AuthenticationException)
    {
      // Authentication failed: record the failure and set fault.
      pingFail("Authentication Failed");
      setFault("Authentication Failed");
    }
    else if (cause instanceof BDaemonSession.DaemonConnectException)
    {
      BDaemonSession.DaemonConnectException dce = (BDaemonSession.DaemonConnectException) cause;
      // A non-fatal connect error only logs, without a ping failure or a fault, so the retry loop
      // in getDaemonSession can try again without marking the connection down.
      if (dce.isFatal())
      {
        // Fatal connect errors also set fault.
        pingFail(cause.toString());
        setFault(cause.toString());
      }
    }
    else
    {
      // Other errors do not generate a fault state; only the ping failure is recorded.
      clearFault();
      pingFail(cause.toString());
    }
  }

  //endregion Connection Management Methods

  //region Status Methods

  /**
   * Update the status from the station, the provisioning network extension,
   * the health and the fault state. This method will call setStatus if the
   * component's status changes.
   */
  @Override
  public void updateStatus()
  {
    // The new bits start from the current status, so a FAULT bit set earlier stays set here; only
    // clearFault removes it.
    int newStatus = getStatus().getBits();

    BNiagaraStation station = getNiagaraStation();

    if (station == null)
    {
      // A missing station is made fatal here too, so the fatal-fault branch below sets FAULT.
      fatalFault(true);
      setFaultCause("Not under NiagaraStation");
    }

    // A blank or whitespace-only user name adds FAULT but does not make the fault fatal, so
    // entering a credential can clear it through changed.
    if (getCredentials().getUsername().trim().length() == 0)
    {
      newStatus |= BStatus.FAULT;
      setFaultCause("Missing user name");
    }

    // Without a station or a provisioning network extension, the missing status counts as ok, so
    // neither one can add the DISABLED bit.
    BStatus device = (station == null) ? BStatus.ok : station.getStatus();

    BProvisioningNiagaraNetworkExt nwExt = null;
    try
    {
      nwExt = (BProvisioningNiagaraNetworkExt) Sys.getService(BProvisioningNiagaraNetworkExt.TYPE);
    }
    catch (ServiceNotFoundException e)
    {
    }
    BStatus prov = (nwExt == null) ? BStatus.ok : nwExt.getStatus();

    // DISABLED follows the station and the network extension: it is set when either one is
    // disabled and cleared when both are enabled.
    if (device.isDisabled() || prov.isDisabled())
    {
      newStatus |= BStatus.DISABLED;
    }
    else
    {
      newStatus &= ~BStatus.DISABLED;
    }

    if (getHealth().inFailure())
    {
      newStatus |= BStatus.DOWN;
    }
    else
    {
      newStatus &= ~BStatus.DOWN;
    }

    if (fatalFault())
    {
      newStatus |= BStatus.FAULT;
    }
    else
    {
      // The missing-extension and station-fault causes are only written when there is no fatal
      // fault, so the fatal cause is not overwritten.
      if (nwExt == null)
      {
        newStatus |= BStatus.FAULT;
        setFaultCause("No niagara provisioning network extension");
      }
      else if (device.isFault())
      {
        newStatus |= BStatus.FAULT;
        setFaultCause("Device fault: " + getNiagaraStation().getFaultCause());
      }
    }

    // Now set the status
    if (oldStatus == newStatus)
    {
      return;
    }
    setStatus(BStatus.make(newStatus));
    oldStatus = newStatus;
  }

  @Override
  public final Object fw(int x, Object a, Object b, Object c, Object d)
  {
    if (x == 502) // alarm support request
    {
      return alarmSupport;
    }
    else
    {
      return super.fw(x, a, b, c, d);
    }
  }

  @Override
  public BIcon getIcon()
  {
    return icon;
  }

  //endregion Status Methods

  //region State Helper Methods

  private boolean fatalFault()
  {
    // The fatal fault is kept in a private bit field, not in the status, so it outlives status
    // recomputation and clearFault never removes it.
    return (flags & FATAL_FAULT) != 0;
  }

  private void fatalFault(boolean fatal)
  {
    if (fatal)
    {
      flags |= FATAL_FAULT;
    }
    else
    {
      flags &= ~FATAL_FAULT;
    }
  }

  //endregion State Helper Methods

  ////////////////////////////////////////////////////////////////
  // Fields
  ////////////////////////////////////////////////////////////////
  public static final Type TYPE = Sys.loadType(BPlatformConnection.class);

  private static final BIcon icon = BIcon.std("connection.png");

  // Bit within flags that marks a fatal fault; checkFatalFault and updateStatus set it.
  static final int FATAL_FAULT             = 1;

  // Created in createOrConnectDaemonSession and set to null by reset.
  private BDaemonSession daemonSession = null;
  private final Object sessionMonitor = new Object();
  private int flags = 0;

  // Last bits written by updateStatus, used to skip writing the status when nothing changed.
  private int oldStatus = -1;
  // Set in post when a ping is queued and cleared in doPing's finally block, both under
  // sessionMonitor.
  private boolean pingActive = false;
  private boolean applyingSSLRedirect = false;
  private HealthSubscriber healthSubscriber = null;

  // Whether or not the daemon session was created using bootstrap mode, used to re-create
  // the daemon session if the station's bootstrap mode changes
  private boolean bootstrap = false;

  /** Max length that we are willing to consider when looking for the server's SSL port
   * if bad host information is sent to the client. */
  private static final int MAX_HOST_LENGTH = 2_000;

  // Watches the parent station and pings this connection whenever the station's own health records
  // a new pass or fail time.
  private class HealthSubscriber extends Subscriber
  {
    private BAbsTime lastFailTime;
    private BAbsTime lastOkTime;

    public HealthSubscriber()
    {
      // Subscribing here means the subscriber is live from construction; stopped unsubscribes it.
      subscribe(getNiagaraStation(), 1);

      // The starting times are recorded so the first health event fires a ping only if a time has
      // actually moved.
      lastFailTime = getNiagaraStation().getHealth().getLastFailTime();
      lastOkTime = getNiagaraStation().getHealth().getLastOkTime();
    }

    @Override
    public void event(BComponentEvent event)
    {
      // Only property changes to the station's health slot are examined; other station events are
      // ignored.
      if ((event.getId() == BComponentEvent.PROPERTY_CHANGED) && (event.getSlot().asProperty() == BNiagaraStation.health))
      {
        final BPingHealth health = (BPingHealth) event.getValue();

        // Only look at the times of pass/fail.
        if (!health.getLastFailTime().equals(lastFailTime)
            || !health.getLastOkTime().equals(lastOkTime))
        {
          lastFailTime = health.getLastFailTime();
          lastOkTime = health.getLastOkTime();

          // Ping ourself so our own status is updated too.
          ping();
        }
      }
    }
  }

  // fw returns this object when it is called with request code 502.
  private AlarmSupport alarmSupport = new AlarmSupport(this, "");

  private static final Logger logger = Logger.getLogger("provisioningNiagara");
}
