/*
 * Runs a web server on embedded Jetty, configured from this component's properties and the web
 * service's settings. doStartWebServer builds a thread pool and Server, one connector per enabled
 * HTTP or HTTPS port, and a context per WAR module and per registered servlet, all configured
 * alike. It wraps them in optional gzip, request-log and statistics handlers and an outer
 * DisallowTraceHandler, then starts Jetty and publishes spies. changed() applies thread and
 * request-log settings live and schedules restarts for other edits unless exempt. Selector
 * failures close that selector's endpoints and restart it on a new thread, and a panic hook can
 * shed HTTPS load.
 */
package com.tridium.jetty;

import com.tridium.crypto.core.io.CoreCryptoManager;
import com.tridium.crypto.core.io.TrustAnchorConsumer;
import com.tridium.fox.util.FoxRpcUtil;
import com.tridium.jettyWrapper.JettyThreadUtil;
import com.tridium.jettyWrapper.JettyUtil;
import com.tridium.nre.diagnostics.DiagnosticUtil;
import com.tridium.nre.platform.OperatingSystemEnum;
import com.tridium.nre.security.SecurityInitializer;
import com.tridium.session.SessionManager;
import com.tridium.sys.module.ModuleManager;
import com.tridium.sys.module.NModule;
import com.tridium.sys.registry.NModuleInfo;
import com.tridium.web.BProfileFilterFactory;
import com.tridium.web.filters.AddSubjectFilter;
import com.tridium.web.filters.ContextFilter;
import com.tridium.web.filters.LocaleFilter;
import com.tridium.web.filters.TridiumSecurityFilter;
import com.tridium.web.filters.WebStartServletFilter;
import com.tridium.web.servlets.LoginFileServlet;
import com.tridium.web.servlets.LoginServlet;
import com.tridium.web.servlets.LogoutServlet;
import com.tridium.web.servlets.PreloginServlet;
import com.tridium.web.servlets.WebStartServlet;
import com.tridium.web.session.NiagaraWebSession;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.net.BindException;
import java.net.URL;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.baja.file.BFileSystem;
import javax.baja.file.FilePath;
import javax.baja.naming.BOrd;
import javax.baja.naming.OrdQuery;
import javax.baja.naming.SlotPath;
import javax.baja.nre.annotations.Facet;
import javax.baja.nre.annotations.NiagaraAction;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.nre.platform.RuntimeProfile;
import javax.baja.nre.security.ServerTlsParameters;
import javax.baja.nre.security.TlsCipherSuiteGroup;
import javax.baja.registry.TypeInfo;
import javax.baja.rpc.NiagaraRpc;
import javax.baja.rpc.Transport;
import javax.baja.rpc.TransportType;
import javax.baja.session.INiagaraSuperSession;
import javax.baja.session.SessionUtil;
import javax.baja.spy.Spy;
import javax.baja.spy.SpyDir;
import javax.baja.spy.SpyWriter;
import javax.baja.sys.Action;
import javax.baja.sys.BAbstractService;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BFacets;
import javax.baja.sys.BNumber;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BStruct;
import javax.baja.sys.BValue;
import javax.baja.sys.BasicContext;
import javax.baja.sys.Clock;
import javax.baja.sys.Context;
import javax.baja.sys.IPropertyValidator;
import javax.baja.sys.LocalizableRuntimeException;
import javax.baja.sys.Property;
import javax.baja.sys.Slot;
import javax.baja.sys.SlotCursor;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.sys.Validatable;
import javax.baja.util.IFuture;
import javax.baja.util.Invocation;
import javax.baja.util.Lexicon;
import javax.baja.web.BWebServer;
import javax.baja.web.BWebService;
import javax.baja.web.BWebServlet;
import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.SessionCookieConfig;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.deploy.App;
import org.eclipse.jetty.deploy.DeploymentManager;
import org.eclipse.jetty.deploy.providers.WebAppProvider;
import org.eclipse.jetty.http.HttpVersion;
import org.eclipse.jetty.io.Connection;
import org.eclipse.jetty.io.ConnectionStatistics;
import org.eclipse.jetty.io.EndPoint;
import org.eclipse.jetty.io.ManagedSelector;
import org.eclipse.jetty.io.SelectorManager;
import org.eclipse.jetty.jmx.MBeanContainer;
import org.eclipse.jetty.security.Authenticator;
import org.eclipse.jetty.security.ConstraintMapping;
import org.eclipse.jetty.security.ConstraintSecurityHandler;
import org.eclipse.jetty.server.AcceptRateLimit;
import org.eclipse.jetty.server.ConnectionFactory;
import org.eclipse.jetty.server.ConnectionLimit;
import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.ForwardedRequestCustomizer;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.NCSARequestLog;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.SecureRequestCustomizer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnectionStatistics;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.SessionIdManager;
import org.eclipse.jetty.server.SslConnectionFactory;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.server.handler.HandlerCollection;
import org.eclipse.jetty.server.handler.HandlerWrapper;
import org.eclipse.jetty.server.handler.RequestLogHandler;
import org.eclipse.jetty.server.handler.StatisticsHandler;
import org.eclipse.jetty.server.handler.gzip.GzipHandler;
import org.eclipse.jetty.server.session.SessionHandler;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.servlets.DoSFilter;
import org.eclipse.jetty.servlets.QoSFilter;
import org.eclipse.jetty.util.IO;
import org.eclipse.jetty.util.MultiException;
import org.eclipse.jetty.util.annotation.Name;
import org.eclipse.jetty.util.component.Container;
import org.eclipse.jetty.util.component.ContainerLifeCycle;
import org.eclipse.jetty.util.log.Log;
import org.eclipse.jetty.util.security.Constraint;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.util.thread.QueuedThreadPool;
import org.eclipse.jetty.util.thread.ScheduledExecutorScheduler;
import org.eclipse.jetty.util.thread.Scheduler;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * The generated slots below come from these annotations. Implementing TrustAnchorConsumer lets the
 * crypto manager call updateTrustAnchors, which schedules a session-keeping restart.
 */
@NiagaraType
@NiagaraProperty(
  name = "minThreads",
  type = "int",
  defaultValue = "Math.max(8, JettyThreadUtil.getBaseThreadCount(Runtime.getRuntime().availableProcessors()))",
  facets = @Facet(
    name = "BFacets.MIN",
    value = "Math.max(8, JettyThreadUtil.getBaseThreadCount(Runtime.getRuntime().availableProcessors()))"
  )
)
@NiagaraProperty(
  name = "maxThreads",
  type = "int",
  defaultValue = "30")
@NiagaraProperty(
  name = "threadIdleTimeout",
  type = "baja:RelTime",
  defaultValue = "BRelTime.makeMinutes(5)",
  facets = @Facet(
    name = "BFacets.MIN",
    value = "BRelTime.makeSeconds(1)"
  )
)
@NiagaraProperty(
  name = "httpConnectorSettings",
  type = "BJettyServerConnector",
  defaultValue = "new BJettyServerConnector()",
  flags = 4
)
@NiagaraProperty(
  name = "httpsConnectorSettings",
  type = "BJettyServerConnector",
  defaultValue = "new BJettyServerConnector()",
  flags = 4
)
@NiagaraProperty(
  name = "denialOfServiceSettings",
  type = "BJettyDoSFilter",
  defaultValue = "new BJettyDoSFilter()")

@NiagaraProperty(
  name = "qualityOfServiceSettings",
  type = "BJettyQoSFilter",
  defaultValue = "new BJettyQoSFilter()")

@NiagaraProperty(
  name = "connectionLimit",
  type = "BJettyConnectionLimit",
  defaultValue = "new BJettyConnectionLimit()")
@NiagaraProperty(
  name = "acceptRateLimit",
  type = "BJettyAcceptRateLimit",
  defaultValue = "new BJettyAcceptRateLimit()")
@NiagaraProperty(
  name = "acceptorPriorityDelta",
  type = "int",
  defaultValue = "0",
  facets = {
    @Facet(name = "BFacets.MIN", value = "Thread.MIN_PRIORITY - Thread.NORM_PRIORITY"),
    @Facet(name = "BFacets.MAX", value = "Thread.MAX_PRIORITY - Thread.NORM_PRIORITY")
  },
  flags = 4
)
@NiagaraProperty(
  name = "NCSALog",
  type = "BNCSARequestLog",
  defaultValue = "new BNCSARequestLog()"
)
/*
   Enables server diagnostics by registering the Jetty MBeanContainer
 */
@NiagaraProperty(
  name = "diagnosticsEnabled",
  type = "boolean",
  defaultValue = "false")
@NiagaraAction(
  name = "cacheSessionsAndRestart",
  flags = 16)
public final class BJettyWebServer
  extends BWebServer
  implements TrustAnchorConsumer
{
  // Runs once when the class loads, inside a privileged action, so Jetty's preconfiguration
  // happens before any Server instance is built by this class.
  static
  {
    AccessController.doPrivileged((PrivilegedAction<Void>) JettyUtil::jettyPreconfigure);
  }

  // Static, so one flag covers every instance. It is set by enginePanic(true) and cleared by
  // enginePanic(false). While it is set, secure selectors return from onSelectFailed without
  // closing endpoints or restarting.
  private static boolean ignoreHttpsSelectFailure = false;
  // A single shared instance carrying the diagnostic=true facet. isRestartRequired compares
  // contexts by identity, so only writes made with this exact object are exempt. A new
  // BasicContext with the same facet would still cause a restart.
  static final Context DIAGNOSTIC_CONTEXT = new BasicContext(Context.NULL,
    BFacets.make("diagnostic", BBoolean.TRUE));

  /*- begin generated code -*/

  /*@sourcedoc@begin:minThreads@*/public static final Property minThreads = newProperty(0, Math.max(8, JettyThreadUtil.getBaseThreadCount(Runtime.getRuntime().availableProcessors())), BFacets.make("min", Math.max(8, JettyThreadUtil.getBaseThreadCount(Runtime.getRuntime().availableProcessors()))));

  // This is the base pool size before connector threads. updateThreadPool adds every connector's
  // acceptors and selectors. With 8 here, 1 acceptor and 2 selectors, the pool minimum becomes 11.
  // The default and the MIN facet both use max(8, base count for the core count), so the slot
  // cannot be set below its default.
  public int getMinThreads() { return getInt(minThreads); }

  public void setMinThreads(int v) { setInt(minThreads, v, null); }/*@sourcedoc@end:minThreads@*/

  /*@sourcedoc@begin:maxThreads@*/public static final Property maxThreads = newProperty(0, 30, null);

  // The ceiling before connector threads. It gets the same connector baseline as minThreads, so 30
  // plus 3 connector threads gives a pool maximum of 33. getSlotFacets and the validators raise
  // its allowed minimum dynamically.
  public int getMaxThreads() { return getInt(maxThreads); }

  public void setMaxThreads(int v) { setInt(maxThreads, v, null); }/*@sourcedoc@end:maxThreads@*/

  /*@sourcedoc@begin:threadIdleTimeout@*/public static final Property threadIdleTimeout = newProperty(0, BRelTime.makeMinutes(5), BFacets.make("min", BRelTime.makeSeconds(1)));

  // The value is converted to milliseconds and cast to int in updateThreadPool. The default of 5
  // minutes becomes 300000 ms. The MIN facet keeps it at one second or more.
  public BRelTime getThreadIdleTimeout() { return (BRelTime)get(threadIdleTimeout); }

  public void setThreadIdleTimeout(BRelTime v) { set(threadIdleTimeout, v, null); }/*@sourcedoc@end:threadIdleTimeout@*/

  /*@sourcedoc@begin:httpConnectorSettings@*/public static final Property httpConnectorSettings = newProperty(4, new BJettyServerConnector(), null);

  // These settings give acceptor and selector counts and output buffer sizes for the plain HTTP
  // connector. They are read only when HTTP is enabled at start.
  public BJettyServerConnector getHttpConnectorSettings() { return (BJettyServerConnector)get(httpConnectorSettings); }

  public void setHttpConnectorSettings(BJettyServerConnector v) { set(httpConnectorSettings, v, null); }/*@sourcedoc@end:httpConnectorSettings@*/

  /*@sourcedoc@begin:httpsConnectorSettings@*/public static final Property httpsConnectorSettings = newProperty(4, new BJettyServerConnector(), null);

  // These settings feed the HTTPS connector in the same way. calcThreadsFromProperties counts both
  // connector structs whether or not their port is enabled.
  public BJettyServerConnector getHttpsConnectorSettings() { return (BJettyServerConnector)get(httpsConnectorSettings); }

  public void setHttpsConnectorSettings(BJettyServerConnector v) { set(httpsConnectorSettings, v, null); }/*@sourcedoc@end:httpsConnectorSettings@*/

  /*@sourcedoc@begin:denialOfServiceSettings@*/public static final Property denialOfServiceSettings = newProperty(0, new BJettyDoSFilter(), null);

  // When enabled, each field is copied as a string init parameter into a Jetty DoSFilter added to
  // every context in configureNiagaraWebApp.
  public BJettyDoSFilter getDenialOfServiceSettings() { return (BJettyDoSFilter)get(denialOfServiceSettings); }

  public void setDenialOfServiceSettings(BJettyDoSFilter v) { set(denialOfServiceSettings, v, null); }/*@sourcedoc@end:denialOfServiceSettings@*/

  /*@sourcedoc@begin:qualityOfServiceSettings@*/public static final Property qualityOfServiceSettings = newProperty(0, new BJettyQoSFilter(), null);

  // When enabled, a Jetty QoSFilter is built per context from these values, in the same way as the
  // DoS settings.
  public BJettyQoSFilter getQualityOfServiceSettings() { return (BJettyQoSFilter)get(qualityOfServiceSettings); }

  public void setQualityOfServiceSettings(BJettyQoSFilter v) { set(qualityOfServiceSettings, v, null); }/*@sourcedoc@end:qualityOfServiceSettings@*/

  /*@sourcedoc@begin:connectionLimit@*/public static final Property connectionLimit = newProperty(0, new BJettyConnectionLimit(), null);

  // When enabled, a NiagaraConnectionLimit bean is added to the server. With trackConnections set,
  // its current and peak counters are written back here.
  public BJettyConnectionLimit getConnectionLimit() { return (BJettyConnectionLimit)get(connectionLimit); }

  public void setConnectionLimit(BJettyConnectionLimit v) { set(connectionLimit, v, null); }/*@sourcedoc@end:connectionLimit@*/

  /*@sourcedoc@begin:acceptRateLimit@*/public static final Property acceptRateLimit = newProperty(0, new BJettyAcceptRateLimit(), null);

  // When enabled, a Jetty AcceptRateLimit bean is added using this rate and a period in
  // milliseconds.
  public BJettyAcceptRateLimit getAcceptRateLimit() { return (BJettyAcceptRateLimit)get(acceptRateLimit); }

  public void setAcceptRateLimit(BJettyAcceptRateLimit v) { set(acceptRateLimit, v, null); }/*@sourcedoc@end:acceptRateLimit@*/

  /*@sourcedoc@begin:acceptorPriorityDelta@*/public static final Property acceptorPriorityDelta = newProperty(4, 0, BFacets.make(BFacets.make("min", Thread.MIN_PRIORITY - Thread.NORM_PRIORITY), BFacets.make("max", Thread.MAX_PRIORITY - Thread.NORM_PRIORITY)));

  // This is added to the normal thread priority for acceptor threads. With Java's standard
  // priorities of 1, 5 and 10, the facets allow -4 to +5.
  public int getAcceptorPriorityDelta() { return getInt(acceptorPriorityDelta); }

  public void setAcceptorPriorityDelta(int v) { setInt(acceptorPriorityDelta, v, null); }/*@sourcedoc@end:acceptorPriorityDelta@*/

  /*@sourcedoc@begin:NCSALog@*/public static final Property NCSALog = newProperty(0, new BNCSARequestLog(), null);

  // Changes to this struct are applied live by updateLoggingConfiguration. A restart happens only
  // when logging is turned on without a log handler in place.
  public BNCSARequestLog getNCSALog() { return (BNCSARequestLog)get(NCSALog); }

  public void setNCSALog(BNCSARequestLog v) { set(NCSALog, v, null); }/*@sourcedoc@end:NCSALog@*/

  /*
     Enables server diagnostics by registering the Jetty MBeanContainer
   */
  /*@sourcedoc@begin:diagnosticsEnabled@*/public static final Property diagnosticsEnabled = newProperty(0, false, null);

  // This is read only during doStartWebServer. It enables the MBean container, connector
  // statistics and their spies, the StatisticsHandler and the benchmark handler and filter. A
  // change takes effect through the restart that changed() schedules.
  public boolean getDiagnosticsEnabled() { return getBoolean(diagnosticsEnabled); }

  public void setDiagnosticsEnabled(boolean v) { setBoolean(diagnosticsEnabled, v, null); }/*@sourcedoc@end:diagnosticsEnabled@*/

  /*@sourcedoc@begin:cacheSessionsAndRestart@*/public static final Action cacheSessionsAndRestart = newAction(16, null);

  // post() intercepts this action and queues it as an Invocation. doCacheSessionsAndRestart does
  // the work.
  public void cacheSessionsAndRestart() { invoke(cacheSessionsAndRestart, null, null); }/*@sourcedoc@end:cacheSessionsAndRestart@*/

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BJettyWebServer.class);
  /*- end generated code -*/

  @Override
  public void serviceStarted()
    throws Exception
  {
    // super.serviceStarted runs first. The station Jetty spy is then registered if absent, so it
    // exists before any start adds child spies.
    super.serviceStarted();
    addJettySpy();

    // collect the allowed profile filter factories once
    if (profileFilterFactories == null)
    {
      // Finds concrete BProfileFilterFactory types in the registry and keeps those allowed. The
      // field is static and filled only while null, so later service starts reuse the list rather
      // than rescanning.
      List<TypeInfo> list =
        Arrays.stream(Sys.getRegistry().getConcreteTypes(BProfileFilterFactory.TYPE.getTypeInfo()))
              .filter(BProfileFilterFactory::isProfileFilterFactoryAllowed)
              .collect(Collectors.toList());
      // Wrapped unmodifiable, so configureNiagaraWebApp iterates a list no one can alter after
      // this point.
      profileFilterFactories = Collections.unmodifiableList(list);
    }
  }

  @Override
  public void serviceStopped()
    throws Exception
  {
    // The top-level spy is removed only after super.serviceStopped returns.
    super.serviceStopped();
    removeJettySpy();
  }

  @Override
  public Type[] getServiceTypes()
  {
    // Reports both this type and the generic BWebServer type as the service types it provides.
    return new Type[] { TYPE, BWebServer.TYPE };
  }

  @Override
  public void doStartWebServer()
    throws Exception
  {
    // A Server that exists but is not running, such as one left after a failed start, falls
    // through and is replaced below.
    if ((jetty != null) && jetty.isRunning())
    {
      if (log.isLoggable(Level.FINE))
      {
        log.fine("Jetty server already started.");
      }
      return;
    }

    try
    {
      // Jetty's logging is redirected first, so messages from the construction steps below go
      // through the Niagara logger.
      Log.setLog(NiagaraLogger.defaultLogger);

      // Spies from a previous run refer to its connectors and structs, so they are removed before
      // new ones are added after this start.
      removeAllJettyStatisticsSpy();
      removeAllJettyStructsSpy();

      // Created once and kept across restarts. configureNiagaraWebApp installs this same instance
      // on every context's security handler.
      if (authenticator == null)
      {
        authenticator = new NiagaraAuthenticator();
      }

      // create NCSARequestLog instance but do not add to the server yet
      ncsaRequestLog = new NCSARequestLog();

      // Created only once, so every Server built by later starts gets the same instance through
      // its NiagaraSessionDataStoreFactory.
      if (contextSessionData == null)
      {
        contextSessionData = new ContextSessionData();
      }

      // The pool captures the caller's AccessControlContext. The Server is built on that pool and
      // given a scheduler bean and a session data store factory bean.
      AccessController.doPrivileged((PrivilegedAction<Void>) () -> {
        threadPool = new PrivilegedQueuedThreadPool();
        threadPool.setAccessControlContext(AccessController.getContext());
        threadPool.setName("Jetty:ThreadPool");
        jetty = new Server(threadPool);
        jetty.addBean(new ScheduledExecutorScheduler());
        jetty.addBean(new NiagaraSessionDataStoreFactory(contextSessionData));
        // Registering the MBeanContainer both as an event listener and as a bean exposes Jetty
        // components on the platform MBean server.
        if (getDiagnosticsEnabled())
        {
          final MBeanContainer mBeanContainer = new MBeanContainer(ManagementFactory.getPlatformMBeanServer());
          jetty.addEventListener(mBeanContainer);
          jetty.addBean(mBeanContainer);
          jetty.addBean(Log.getLog());
        }
        // Stop-at-shutdown makes Jetty stop the server when the JVM exits. The stop timeout of 15
        // * 1000 = 15000 ms bounds graceful shutdown.
        jetty.setStopAtShutdown(true);
        jetty.setStopTimeout(15 * 1000);
        return null;
      });

      // The id manager is built against the new Server, but it is attached inside a privileged
      // action like the other server mutations.
      SessionIdManager sessionIdManager = new NiagaraSessionIdManager(jetty);
      AccessController.doPrivileged((PrivilegedAction<Void>) () -> {
        jetty.setSessionIdManager(sessionIdManager);
        return null;
      });

      BWebService service = getWebService();
      // This acts as a template: each connector copies it through the HttpConfiguration copy
      // constructor, so per-connector buffer sizes and customizers stay separate.
      final HttpConfiguration baseHttpConfig = JettyUtil.makeBasicHttpConfiguration();
      if (service.getHttpEnabled())
      {
        HttpConfiguration config = new HttpConfiguration(baseHttpConfig);
        BJettyServerConnector serverConnectorConfig = getHttpConnectorSettings();
        applyServerConfig(serverConnectorConfig, config);
        // Only the plain HTTP connector gets ForwardedRequestCustomizer, which makes Jetty take
        // scheme, host and client address from Forwarded and X-Forwarded headers.
        config.addCustomizer(new ForwardedRequestCustomizer());

        if (service.getHttpsEnabled())
        {
          // Jetty uses the secure port when redirecting requests that need a confidential channel.
          // It is the public HTTPS port, which makeAllMapping's constraint relies on when
          // HTTPS-only is set.
          config.setSecurePort(service.getHttpsPort().getPublicServerPort());
        }

        // The configured acceptor count is resolved against the core count by JettyThreadUtil, and
        // the result goes to the connector.
        int acceptorThreads = JettyThreadUtil.calcAcceptorThreads(serverConnectorConfig.getAcceptorThreads(),
          Runtime.getRuntime().availableProcessors());
        // The timer is created only on QNX, only when acceptors are used, and only if no timer
        // exists yet. Because the field is static, the HTTPS block below sees it and does not
        // start a second one.
        if (acceptorThreads > 0 &&
          OperatingSystemEnum.isOS(OperatingSystemEnum.qnx) &&
          QNX_ACCEPTOR_THREAD_GC_TIMER == null)
        {
          if (log.isLoggable(Level.FINE))
          {
            log.fine("Starting GC task for acceptor thread usage");
          }
          // This is a daemon timer. It first runs after 12 * 60 * 60 * 1000 = 43200000 ms, which
          // is 12 hours, and then repeats every 12 hours. doStopWebServer cancels it and nulls the
          // field.
          QNX_ACCEPTOR_THREAD_GC_TIMER = new Timer("Jetty:ThreadPool-acceptor-gc", true);
          QNX_ACCEPTOR_THREAD_GC_TIMER.scheduleAtFixedRate(new GCTimerTask(), 12 * 60 * 60 * 1000L, 12 * 60 * 60 * 1000L);
        }

        // The selector count is resolved the same way. updateThreadPool later adds acceptors and
        // selectors to the pool bounds.
        int selectorThreads = JettyThreadUtil.calcSelectorThreads(serverConnectorConfig.getSelectorThreads(),
          Runtime.getRuntime().availableProcessors());

        // The public port passed here is stored on the connector and its selectors only for
        // RestartSelectorTask log messages. The socket binds to the binding port set next.
        httpConnector = AccessController.doPrivileged((PrivilegedAction<ServerConnector>) () ->
          new NiagaraCustomConnector(jetty,
            acceptorThreads,
            selectorThreads,
            service.getHttpPort().getPublicServerPort(),
            false,
            new HttpConnectionFactory(config))
        );
        httpConnector.setPort(service.getHttpPort().getBindingPort());
        // The idle timeout comes from the web.idleTimeout system property, read once at class
        // load, and defaults to 300000 ms.
        httpConnector.setIdleTimeout(idleTimeout);
        if (service.getHttpPort().getBindToLoopback())
        {
          httpConnector.setHost("127.0.0.1");
        }
        httpConnector.setAcceptorPriorityDelta(getAcceptorPriorityDelta());
        // The spy uses connector names as keys for the statistics spies. An unnamed connector
        // would fall back to its toString.
        httpConnector.setName(HTTP_CONNECTOR_NAME);
        if (log.isLoggable(Level.FINE))
        {
          log.fine("creating ServerConnector with accept threads = " + httpConnector.getAcceptors() +
            " (delta = " + httpConnector.getAcceptorPriorityDelta() + ")" + ", selector threads = " +
            httpConnector.getSelectorManager().getSelectorCount());
        }

        AccessController.doPrivileged((PrivilegedAction<Void>) () -> {
          jetty.addConnector(httpConnector);
          return null;
        });
      }
      // HTTPS is built independently of HTTP, so either, both or neither connector may exist. With
      // neither, Jetty starts with no connectors.
      if (service.getHttpsEnabled())
      {
        SslContextFactory sslContextFactory;
        try
        {
          sslContextFactory = AccessController.doPrivileged((PrivilegedExceptionAction<SslContextFactory>) () -> {
            String protocol = getWebService().getHttpsMinProtocol().encodeToString();
            TlsCipherSuiteGroup cipherSuiteGroup = getWebService().getCipherSuiteGroup()
             .getCipherSuiteGroup();

            // checkServerCertificateStatus returns the alias to serve. The cipher group and
            // minimum protocol come from the web service.
            CoreCryptoManager ccm = CoreCryptoManager.get(SecurityInitializer.getInstance().getSecurityInfoProvider());
            String certAlias = ccm.checkServerCertificateStatus(getWebService().getHttpsCert(), null, log);
            // "Want" client auth only requests a client certificate; it does not refuse clients
            // without one. It is requested whenever any trust anchor is configured.
            boolean wantClientAuth = !ccm.getTrustAnchors().isEmpty();
            ServerTlsParameters tlsParams = new ServerTlsParameters(protocol, certAlias, cipherSuiteGroup, wantClientAuth);

            if (cipherSuiteGroup != TlsCipherSuiteGroup.recommended)
            {
              log.warning("not using recommended tls cipher suite group, using " + tlsParams);
            }
            else if (log.isLoggable(Level.FINE))
            {
              log.fine("using " + tlsParams);
            }

            // A null factory is turned into an IOException. The catch below unwraps it from
            // PrivilegedActionException, so it reaches the caller as an IOException.
            SslContextFactory factory = ccm.getSslContextFactory(tlsParams);
            if (factory == null)
            {
              throw new IOException("Could not initialize SslContextFactory");
            }

            // validateCertificate comes from the web.validateCertificate system property, which is
            // false when that property is absent.
            factory.setValidateCerts(validateCertificate);
            return factory;
          });
        }
        catch (PrivilegedActionException e)
        {
          // Rethrows the checked exception thrown inside the action, not the wrapper, so callers
          // see the cause itself.
          throw e.getException();
        }

        HttpConfiguration config = new HttpConfiguration(baseHttpConfig);
        BJettyServerConnector serverConnectorConfig = getHttpsConnectorSettings();
        applyServerConfig(serverConnectorConfig, config);

        // On the HTTPS configuration, the secure port is the binding port rather than the public
        // port used by the HTTP configuration.
        config.setSecureScheme("https");
        config.setSecurePort(service.getHttpsPort().getBindingPort());
        SecureRequestCustomizer customizer = new SecureRequestCustomizer();
        // SecureRequestCustomizer marks requests as secure and, with a positive max age, adds a
        // Strict-Transport-Security header. The default is 180 * 24 * 60 * 60 = 15552000 seconds.
        customizer.setStsMaxAge(HSTS_MAX_AGE);
        config.addCustomizer(customizer);

        int acceptorThreads = JettyThreadUtil.calcAcceptorThreads(serverConnectorConfig.getAcceptorThreads(),
          Runtime.getRuntime().availableProcessors());
        // This is the same one-time QNX timer setup as for HTTP. Whichever connector is built
        // first creates the timer.
        if (acceptorThreads > 0 &&
          OperatingSystemEnum.isOS(OperatingSystemEnum.qnx) &&
          QNX_ACCEPTOR_THREAD_GC_TIMER == null)
        {
          if (log.isLoggable(Level.FINE))
          {
            log.fine("Starting GC task for acceptor thread usage");
          }
          QNX_ACCEPTOR_THREAD_GC_TIMER = new Timer("Jetty:ThreadPool-acceptor-gc", true);
          QNX_ACCEPTOR_THREAD_GC_TIMER.scheduleAtFixedRate(new GCTimerTask(), 12 * 60 * 60 * 1000L, 12 * 60 * 60 * 1000L);
        }

        int selectorThreads = JettyThreadUtil.calcSelectorThreads(serverConnectorConfig.getSelectorThreads(),
          Runtime.getRuntime().availableProcessors());

        // The factory order matters. SslConnectionFactory decrypts first and hands the bytes to
        // the factory named by the HTTP/1.1 protocol string, which is the HttpConnectionFactory
        // that follows.
        httpsConnector = AccessController.doPrivileged((PrivilegedAction<ServerConnector>) () ->
          new NiagaraCustomConnector(jetty,
            acceptorThreads,
            selectorThreads,
            service.getHttpsPort().getPublicServerPort(),
            true,
            new SslConnectionFactory(sslContextFactory, HttpVersion.HTTP_1_1.toString()),
            new HttpConnectionFactory(config)));
        // The binding port, idle timeout, loopback host, priority delta and name mirror the HTTP
        // connector.
        httpsConnector.setPort(service.getHttpsPort().getBindingPort());
        httpsConnector.setIdleTimeout(idleTimeout);
        if (service.getHttpsPort().getBindToLoopback())
        {
          httpsConnector.setHost("127.0.0.1");
        }
        httpsConnector.setAcceptorPriorityDelta(getAcceptorPriorityDelta());
        httpsConnector.setName(HTTPS_CONNECTOR_NAME);
        if (log.isLoggable(Level.FINE))
        {
          log.fine("creating secure ServerConnector with accept threads = " + httpsConnector.getAcceptors() +
            " (delta = " + httpsConnector.getAcceptorPriorityDelta() + ")" + ", selector threads = " +
            httpsConnector.getSelectorManager().getSelectorCount());
        }

        AccessController.doPrivileged((PrivilegedAction<Void>) () -> {
          jetty.addConnector(httpsConnector);
          return null;
        });
      }

      // ServerConnectionStatistics must be attached to the connectors before start. The spies that
      // read those statistics are added only after start.
      if (getDiagnosticsEnabled())
      {
        initializeJettyStatistics();
      }

      // Tell the NiagaraAuthenticator whether the web launcher is enabled.
      if (authenticator instanceof NiagaraAuthenticator)
      {
        // The authenticator survives restarts, so the web-start flag is refreshed on each start
        // from the current service setting.
        boolean webLauncherEnabled = service.getWebStartConfig().getWebStartEnabled();
        ((NiagaraAuthenticator)authenticator).setWebStartEnabled(webLauncherEnabled);
      }

      // The realm name is the same constant each security handler uses, so the login service and
      // the contexts agree on the realm.
      NiagaraLoginService loginService = new NiagaraLoginService(defaultRealmName);

      AccessController.doPrivileged((PrivilegedAction<Boolean>) () -> jetty.addBean(loginService));

      // The collection from the previous run is destroyed and replaced. Everything added below
      // goes into the new collection.
      if (contextHandlers != null)
      {
        AccessController.doPrivileged((PrivilegedAction<Void>) () -> {
          contextHandlers.destroy();
          return null;
        });
        contextHandlers = null;
      }
      contextHandlers = new ContextHandlerCollection();

      // WAR contexts are added first, then every registered servlet. contextHandlers must exist
      // beforehand, because addWebServlet does nothing while it is null.
      addModuleWebAppHandlers();
      // Only logging happens here. The QoS and DoS filters themselves are installed per context in
      // configureNiagaraWebApp.
      if (getQualityOfServiceSettings().getEnabled())
      {
        if (log.isLoggable(Level.FINE))
        {
          log.fine("applying QoSFilter settings to web server (maxRequests = " +
            getQualityOfServiceSettings().getMaxRequests() + ")");
        }
      }
      if (getDenialOfServiceSettings().getEnabled())
      {
        if (log.isLoggable(Level.FINE))
        {
          log.fine("applying DoSFilter settings to web server (maxRequestsPerSec = " +
            getDenialOfServiceSettings().getMaxRequestsPerSec() + ")");
        }
      }
      // Servlets registered while the server was down were only recorded in byServletName, because
      // addWebServlet skipped them. They are mounted here.
      byServletName.values().forEach(this::addWebServlet);

      // HandlerCollection passes each request to every member in the order added.
      // NiagaraDefaultHandler therefore sees it before the contexts, and the request log handler,
      // added last, sees it after them.
      HandlerCollection allHandlers = new HandlerCollection();
      allHandlers.addHandler(new NiagaraDefaultHandler());
      // Gzip wraps only the contexts, compressing the MIME types listed in GZIP_MIME_TYPES.
      // NiagaraDefaultHandler and logging stay outside it.
      if (getWebService().getGzipEnabled())
      {
        GzipHandler gzipHandler = new GzipHandler();
        gzipHandler.setHandler(contextHandlers);
        gzipHandler.addIncludedMimeTypes(GZIP_MIME_TYPES);
        allHandlers.addHandler(gzipHandler);
      }
      else
      {
        allHandlers.addHandler(contextHandlers);
      }
      // logHandlerSet records that this server has a log handler. updateLoggingConfiguration uses
      // it to request a restart when logging is enabled later.
      if (getNCSALog().getEnabled())
      {
        logHandlerSet = true;
        RequestLogHandler logHandler = new RequestLogHandler();
        logHandler.setRequestLog(ncsaRequestLog);
        // The request log is configured and started before its handler joins the collection.
        updateLoggingConfiguration();
        allHandlers.addHandler(logHandler);
      }

      // With diagnostics on, the chain becomes DiagnosticBenchmarkHandler, then StatisticsHandler,
      // then allHandlers. Otherwise allHandlers is used directly.
      Handler coreHandler = allHandlers;
      if (getDiagnosticsEnabled())
      {
        // wrap all handlers in StatisticsHandler to provide per-request statistics
        StatisticsHandler statisticsHandler = new StatisticsHandler();
        statisticsHandler.setHandler(allHandlers);

        // wrap the StatisticsHandler in the Diagnostic handler
        DiagnosticBenchmarkHandler diagnosticBenchmarkHandler = new DiagnosticBenchmarkHandler();
        diagnosticBenchmarkHandler.setHandler(statisticsHandler);

        coreHandler = diagnosticBenchmarkHandler;
      }

      BJettyConnectionLimit jettyConnectionLimit = getConnectionLimit();
      if (jettyConnectionLimit.getEnabled())
      {
        if (log.isLoggable(Level.FINE))
        {
          log.fine("creating ConnectionLimit with maxConnections = " + jettyConnectionLimit.getMaxConnections() +
            ", idleTimeout = " + jettyConnectionLimit.getIdleTimeout());
        }
        // The limit bean watches the server's connectors and counts open connections against
        // maxConnections.
        ConnectionLimit connectionLimit = new NiagaraConnectionLimit(jettyConnectionLimit.getMaxConnections(), jetty);
        // This is the idle timeout Jetty's ConnectionLimit applies to endpoints while the limit is
        // in force.
        connectionLimit.setIdleTimeout(jettyConnectionLimit.getIdleTimeout());

        AccessController.doPrivileged((PrivilegedAction<Void>) () -> {
          jetty.addBean(connectionLimit);
          return null;
        });
      }

      BJettyAcceptRateLimit jettyAcceptRateLimit = getAcceptRateLimit();
      if (jettyAcceptRateLimit.getEnabled())
      {
        if (log.isLoggable(Level.FINE))
        {
          log.fine("creating AcceptRateLimit with acceptRateLimit = " + jettyAcceptRateLimit.getAcceptRateLimit() +
            ", period = " + jettyAcceptRateLimit.getPeriod());
        }
        // Jetty's AcceptRateLimit pauses accepting while more connections than the given rate
        // arrive within the period, which is given here in milliseconds.
        AcceptRateLimit acceptRateLimit = new AcceptRateLimit(jettyAcceptRateLimit.getAcceptRateLimit(),
          jettyAcceptRateLimit.getPeriod(),
          TimeUnit.MILLISECONDS,
          jetty);

        AccessController.doPrivileged((PrivilegedAction<Void>) () -> {
          jetty.addBean(acceptRateLimit);
          return null;
        });
      }

      // warn that DoSFilter, QoSFilter, AcceptRateLimit or ConnectionLimit may block valid web connections
      if (!Logger.getLogger("web.jetty").isLoggable(Level.WARNING) &&
        (
          getDenialOfServiceSettings().getEnabled() ||
            getQualityOfServiceSettings().getEnabled() ||
            getAcceptRateLimit().getEnabled() ||
            getConnectionLimit().getEnabled()
        ))
      {
        log.warning("Jetty DoSFilter, QoSFilter, AcceptRateLimit or ConnectionLimit protection is enabled and " +
          "may prevent or limit valid web connections to this host.");
        log.warning("Consider switching the 'web.jetty' log level to WARNING to see if any valid web connections " +
          "have been interrupted and adjust settings as required.");
      }

      // DisallowTraceHandler wraps all other handlers
      DisallowTraceHandler blockTraceHandler = new DisallowTraceHandler();
      // Wrapped last, so it is the outermost handler and sees each request before the benchmark,
      // statistics and collection handlers.
      blockTraceHandler.setHandler(coreHandler);
      coreHandler = blockTraceHandler;

      // The lambda needs an effectively final variable, and coreHandler was reassigned above, so a
      // separate final copy is taken.
      Handler coreHandlerRef = coreHandler;
      AccessController.doPrivileged((PrivilegedAction<Void>) () -> {
        jetty.setHandler(coreHandlerRef);
        return null;
      });

      // This must run after every connector has been added, because it sums their acceptors and
      // selectors, and before start, so the pool bounds apply to the first threads.
      AccessController.doPrivileged((PrivilegedAction<Void>) () -> {
        updateThreadPool();
        return null;
      });

      try
      {
        // Startup failures such as port binding arrive wrapped in PrivilegedActionException.
        AccessController.doPrivileged((PrivilegedExceptionAction<Void>) () -> {
          jetty.start();
          return null;
        });
      }
      catch (PrivilegedActionException e)
      {
        // Unwrapping here lets BindException and MultiException reach the matching catch clauses
        // below.
        throw e.getException();
      }

      // The log messages report public ports, which may differ from the binding ports the sockets
      // use.
      String httpStarted = "HTTP port " + service.getHttpPort().getPublicServerPort();
      String httpsStarted = "HTTPS port " + service.getHttpsPort().getPublicServerPort();
      BWebService webService = getWebService();
      if (webService.getHttpEnabled() && webService.getHttpsEnabled())
      {
        log.info("Jetty web server started on " + httpsStarted + " and " + httpStarted);
      }
      else if (webService.getHttpEnabled())
      {
        log.info("Jetty web server started on " + httpStarted);
      }
      else if (webService.getHttpsEnabled())
      {
        log.info("Jetty web server started on " + httpsStarted);
      }
      else // http and https are both disabled
      {
        log.info("Jetty web server started (HTTP and HTTPS disabled)");
      }

      // Add Spy objects
      if (getDiagnosticsEnabled())
      {
        // connector stats should only be added after jetty has started
        addAllJettyStatisticsSpy();
      }
      // Struct spies are added on every start, whether or not diagnostics are enabled.
      addAllJettyStructsSpy();

    }
    catch (BindException e)
    {
      // Jetty's message is replaced by one naming the configured public ports, and the original is
      // not chained as a cause. If HTTP is off, only HTTPS can have failed to bind.
      BWebService webService = getWebService();
      int httpPort = webService.getHttpPort().getPublicServerPort();
      int httpsPort = webService.getHttpsPort().getPublicServerPort();
      if (webService.getHttpEnabled() && webService.getHttpsEnabled())
      {
        throw new BindException(
          String.format("Failed to bind to https port [%d], http port [%d], or both", httpsPort, httpPort));
      }
      else if (webService.getHttpEnabled())
      {
        throw new BindException(String.format("Failed to bind to http port [%d]", httpPort));
      }
      else // https must be enabled
      {
        throw new BindException(String.format("Failed to bind to https port [%d]", httpsPort));
      }
    }
    catch (MultiException e) //cannot start server connector
    {
      // a MultiException made up entirely of BindExceptions is reported as a BindException
      List<Throwable> contents = e.getThrowables();
      // A MultiException with any non-bind cause is rethrown unchanged. An empty list passes this
      // loop and is reported as a bind failure.
      for (Throwable t : contents)
      {
        if (!(t instanceof BindException))
        {
          throw e;
        }
      }
      // Every cause was a BindException, so one combined message covers both ports.
      BWebService webService = getWebService();
      int httpPort = webService.getHttpPort().getPublicServerPort();
      int httpsPort = webService.getHttpsPort().getPublicServerPort();
      throw new BindException(String.format("Failed to bind to https port [%d], http port [%d], or both",
        httpsPort,
        httpPort));
    }

    // The returned id is kept for unregistration in doStopWebServer. A start that throws never
    // reaches this registration.
    trustAnchorConsumerId = CoreCryptoManager.get().registerTrustAnchorConsumer(this);
  }

  // Times every request in nanoseconds from entry to completion. It reports through DiagnosticUtil
  // in finally, so failed requests are timed too.
  private static class DiagnosticBenchmarkHandler extends HandlerWrapper
  {
    @Override
    public void handle(String target,
                       Request baseRequest,
                       HttpServletRequest request,
                       HttpServletResponse response)
      throws IOException, ServletException
    {
      long start = DiagnosticUtil.nanoTime();
      try
      {
        super.handle(target, baseRequest, request, response);
      }
      finally
      {
        DiagnosticUtil.complete(start, "handle", baseRequest.getRequestURI());
      }
    }
  }

  @Override
  public void doStopWebServer()
    throws Exception
  {
    // A null context means no retainSessions facet, so this form always invalidates sessions.
    doStopWebServer(null);
  }

  @Override
  public void doStopWebServer(Context context)
    throws Exception
  {
    try
    {
      // decide if we should invalidate or just disassociate existing HttpSessions.
      BBoolean retainSessions = BBoolean.FALSE;
      // Only a BBoolean retainSessions facet is honoured. A missing context or facet leaves FALSE,
      // and a facet of another type fails the cast.
      if (context != null)
      {
        BBoolean contextFacet = (BBoolean)context.getFacet("retainSessions");
        if (contextFacet != null)
        {
          retainSessions = contextFacet;
        }
      }
      // Without retention, every NiagaraWebSession is invalidated. With retention, only the Jetty
      // HTTP sessions are detached below.
      if (!retainSessions.isActive())
      {
        invalidateAllSessions();
      }
      else
      {
        // alternate "retain" case, detach() all NiagaraSessions (but keep individual HttpSessions)
        SessionManager.getNiagaraSessions(NiagaraWebSession.class).forEach(session -> {
          ((NiagaraHttpSession)session).removeAllHttpSessions();
        });
      }

      // Spies are cleared before the server goes away, so none keeps reading a stopped server's
      // connectors or structs.
      removeAllJettyStatisticsSpy();
      removeAllJettyStructsSpy();

      // The consumer is unregistered even if the server is already stopped. That means no further
      // trust-anchor restarts are scheduled.
      CoreCryptoManager.get().unregisterTrustAnchorConsumer(trustAnchorConsumerId);

      try
      {
        AccessController.doPrivileged((PrivilegedExceptionAction<Void>) () -> {

          // A missing or stopping server means nothing to do here. The QNX timer is left untouched
          // in that case.
          if ((jetty == null) || jetty.isStopping() || jetty.isStopped())
          {
            return null;
          }

          // The static timer is cancelled and cleared so the next start on QNX can create a fresh
          // one.
          if(QNX_ACCEPTOR_THREAD_GC_TIMER != null)
          {
            QNX_ACCEPTOR_THREAD_GC_TIMER.cancel();
            QNX_ACCEPTOR_THREAD_GC_TIMER = null;
          }

          try
          {
            // Selector managers are stopped before the server. Exceptions are swallowed so that
            // jetty.stop is still attempted.
            for (Connector connector : jetty.getConnectors())
            {
              if (connector instanceof ServerConnector)
              {
                ServerConnector serverConnector = (ServerConnector)connector;
                serverConnector.getSelectorManager().stop();
              }
            }
          }
          catch (Exception ignored)
          {
          }

          try
          {
            // The server is stopped, destroyed and set to null, so the next doStartWebServer
            // builds a new one instead of returning early.
            if (jetty != null)
            {
              jetty.stop();
              jetty.destroy();
              jetty = null;
            }
          }
          catch (Exception ignored)
          {
          }
          return null;
        });
      }
      catch (PrivilegedActionException e)
      {
        throw e.getException();
      }

    }
    finally
    {
      // Runs even when stopping above threw. It stops the pool if needed and then joins it,
      // waiting for its threads to finish.
      if ((threadPool != null) && !threadPool.isStopped())
      {
        if (!threadPool.isStopping())
        {
          threadPool.stop();
        }
        threadPool.join();
      }
    }

    // This message is logged only when no exception escaped the steps above.
    log.info("Jetty stopped.");
  }

  @Override
  protected void doWebServiceConfigurationChanged(Property property, Context context)
  {
    // Moving the log directory only re-targets the request log file. It does not restart the
    // server.
    if (BWebService.logFileDirectory == property)
    {
      updateLoggingConfiguration();
    }
  }

  // Restart is needed unless the change was made with the DIAGNOSTIC_CONTEXT instance itself or
  // the property is in restartBlacklist.
  @Override
  protected boolean isRestartRequired(Property property, Context context)
  {
    // changes made with DIAGNOSTIC_CONTEXT do not cause a restart
    return (context != DIAGNOSTIC_CONTEXT) && !restartBlacklist.contains(property);
  }

  /**
   * Schedules a session-caching restart when the trust anchors are updated.
   */
  @Override
  public void updateTrustAnchors()
  {
    // The delay is 2 * 60 * 1000 = 120000 ms. Several trust updates within that window collapse
    // into one restart, because scheduleRestart cancels the pending ticket.
    scheduleRestart(BRelTime.make(2 * 60 * 1000), true);
  }

  // Synchronized so that cancelling and replacing restartTicket happen together. Only the latest
  // call's delay and kind of restart remain pending.
  protected synchronized void scheduleRestart(BRelTime delay, boolean cacheSessions)
  {
    restartTicket.cancel();
    if (cacheSessions)
    {
      restartTicket = Clock.schedule(this, delay, cacheSessionsAndRestart, null);
    }
    else
    {
      restartTicket = Clock.schedule(this, delay, restart, null);
    }
  }

  /**
   * Invalidates all active NiagaraWebSessions, logging any failure.
   */
  protected void invalidateAllSessions()
  {
    // One try covers the whole loop. The first failure ends it, and sessions later in the list are
    // left as they were.
    try
    {
      for (NiagaraWebSession niagaraSession : SessionManager.getNiagaraSessions(NiagaraWebSession.class))
      {
        niagaraSession.invalidate();
      }
    }
    catch (Exception e)
    {
      SessionManager.logger.warning(
        () -> "Could not invalidate HTTP sessions. Cause is: " + e.getLocalizedMessage());
    }
  }

  // Builds one WebAppContext per WAR module and adds it to contextHandlers. It must run after
  // contextHandlers is created, and a failing module is logged and skipped.
  private void addModuleWebAppHandlers()
  {
    DeploymentManager deployer = new DeploymentManager();
    WebAppProvider provider = new WebAppProvider();

    // Only registry entries flagged as WAR modules are deployed. Each is loaded for its own
    // runtime profile.
    Arrays.stream((NModuleInfo[])Sys.getRegistry().getModules())
          .filter(NModuleInfo::isWar)
          .forEach(info -> {
            RuntimeProfile runtimeProfile = info.getRuntimeProfile();
            AccessController.doPrivileged((PrivilegedAction<Void>) () -> {
              try
              {
                NModule module = ModuleManager.instance.loadModule(info.getModuleName(), runtimeProfile);
                // The deployer and provider exist only to build App objects. getContextHandler has
                // the provider create the WebAppContext from the module's file path.
                App app = new App(deployer, provider, module.getFile().getAbsolutePath());

                WebAppContext context = (WebAppContext)app.getContextHandler();
                // The context uses a CompositeClassLoader whose parent is this class's loader,
                // with the module's loader as fallback.
                context.setClassLoader(getWebAppClassLoader(module));
                context.setContextPath("/" + info.getModuleName());
                // Context path is "/" plus the module name. Allowing a null path info lets Jetty
                // serve "/name" without redirecting to "/name/".
                context.setAllowNullPathInfo(true);

                configureNiagaraWebApp(context);

                contextHandlers.addHandler(context);

              }
              catch (Exception e)
              {
                log.log(Level.WARNING, "Could not load Web App for: " + info, e);
              }
              return null;
            });
          });
  }

  // Times the rest of the filter chain and the servlet for one context, tagging the result with
  // that context's display name.
  private static final class DiagnosticBenchmarkFilter implements Filter
  {
    private DiagnosticBenchmarkFilter(String name)
    {
      this.name = name;
    }

    @Override
    public void init(FilterConfig filterConfig) throws ServletException
    {
    }

    @Override
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws IOException, ServletException
    {
      // The start value comes from startIfLoggable, and complete runs in finally, so a throwing
      // chain is still reported.
      long start = DiagnosticUtil.startIfLoggable("jetty.doFilter");
      try
      {
        filterChain.doFilter(servletRequest, servletResponse);
      }
      finally
      {
        DiagnosticUtil.complete(start, "jetty.doFilter", name);
      }
    }

    @Override
    public void destroy()
    {
    }

    private final String name;
  }
  // Used for both WAR contexts and servlet contexts. Jetty applies filters mapped to the same path
  // in the order added, which here is benchmark, profile filters, the fixed filters, then DoS and
  // QoS.
  private void configureNiagaraWebApp(ServletContextHandler context)
  {
// Session and directory settings
    context.setInitParameter("org.eclipse.jetty.servlet.SessionPath", "/");
    // Sessions are not tracked through a URL path parameter, and directory listings are turned
    // off.
    context.setInitParameter("org.eclipse.jetty.servlet.SessionIdPathParameterName", "none");
    context.setInitParameter("org.eclipse.jetty.servlet.Default.dirAllowed", "false");

// Security
    ConstraintSecurityHandler security = new ConstraintSecurityHandler();
    // A single mapping covers all paths. makeAllMapping rereads the web service, so HTTPS-only
    // applies per context as it was when that context was built.
    security.setConstraintMappings(Collections.singletonList(makeAllMapping()));
    security.setAuthenticator(authenticator);
    security.setRealmName(defaultRealmName);
    context.setSecurityHandler(security);

    // attach benchmark filter first, to wrap all inner filters
    if (getDiagnosticsEnabled())
    {
      context.addFilter(new FilterHolder(
        new DiagnosticBenchmarkFilter(context.getDisplayName())), "/*", null);
    }

    // profile filters, added before the Niagara filters
    if (profileFilterFactories != null)
    {
      // A fresh factory instance is made per context. An empty Optional adds no filter, and a
      // failing factory is logged without stopping the others.
      profileFilterFactories.forEach(typeInfo -> {
        try
        {
          BProfileFilterFactory factory = (BProfileFilterFactory)typeInfo.getInstance();
          factory.makeFilter()
                 .ifPresent((f) -> context.addFilter(new FilterHolder(f), factory.getPathSpec(), null));
        }
        catch (Exception e)
        {
          log.log(Level.SEVERE, "Could not create profile filter from: " + typeInfo, e);
        }
      });
    }

    // These fixed filters are added by class, so Jetty instantiates each one separately for this
    // context on every path.
    context.addFilter(AddSubjectFilter.class, "/*", null);
    context.addFilter(TridiumSecurityFilter.class, "/*", null);
    context.addFilter(LocaleFilter.class, "/*", null);
    context.addFilter(ContextFilter.class, "/*", null);
    context.addFilter(WebStartServletFilter.class, "/*", null);

    BJettyDoSFilter dosFilterSettings = getDenialOfServiceSettings();
    if (dosFilterSettings.getEnabled())
    {
      // Every setting is passed as a string for DoSFilter to parse. Mapping only the REQUEST
      // dispatch keeps forwards and includes from being counted again.
      FilterHolder dosHolder = new FilterHolder(DoSFilter.class);
      dosHolder.setInitParameter("maxRequestsPerSec", String.valueOf(dosFilterSettings.getMaxRequestsPerSec()));
      dosHolder.setInitParameter("delayMs", String.valueOf(dosFilterSettings.getDelayMs()));
      dosHolder.setInitParameter("maxWaitMs", String.valueOf(dosFilterSettings.getMaxWaitMs()));
      dosHolder.setInitParameter("throttledRequests", String.valueOf(dosFilterSettings.getThrottledRequests()));
      dosHolder.setInitParameter("throttleMs", String.valueOf(dosFilterSettings.getThrottleMs()));
      dosHolder.setInitParameter("maxRequestMs", String.valueOf(dosFilterSettings.getMaxRequestMs()));
      dosHolder.setInitParameter("maxIdleTrackerMs", String.valueOf(dosFilterSettings.getMaxIdleTrackerMs()));
      dosHolder.setInitParameter("insertHeaders", String.valueOf(dosFilterSettings.getInsertHeaders()));
      dosHolder.setInitParameter("trackSessions", String.valueOf(dosFilterSettings.getTrackSessions()));
      dosHolder.setInitParameter("remotePort", String.valueOf(dosFilterSettings.getRemotePort()));
      dosHolder.setInitParameter("ipWhitelist", String.valueOf(dosFilterSettings.getIpWhitelist()));
      dosHolder.setInitParameter("managedAttr", String.valueOf(dosFilterSettings.getManagedAttr()));
      dosHolder.setInitParameter("tooManyCode", String.valueOf(dosFilterSettings.getTooManyCode()));
      context.addFilter(dosHolder, "/*", EnumSet.of(DispatcherType.REQUEST));
    }
    BJettyQoSFilter qosFilterSettings = getQualityOfServiceSettings();
    if (qosFilterSettings.getEnabled())
    {
      // QoS parameters are stringified the same way, and the filter is also limited to REQUEST
      // dispatches.
      FilterHolder qosHolder = new FilterHolder(QoSFilter.class);
      qosHolder.setInitParameter("maxRequests", String.valueOf(qosFilterSettings.getMaxRequests()));
      qosHolder.setInitParameter("maxPriority", String.valueOf(qosFilterSettings.getMaxPriority()));
      qosHolder.setInitParameter("waitMs", String.valueOf(qosFilterSettings.getWaitMs()));
      qosHolder.setInitParameter("suspendMs", String.valueOf(qosFilterSettings.getSuspendMs()));
      qosHolder.setInitParameter("managedAttr", String.valueOf(qosFilterSettings.getManagedAttr()));
      context.addFilter(qosHolder, "/*", EnumSet.of(DispatcherType.REQUEST));
    }

    // Servlets
    AccessController.doPrivileged((PrivilegedAction<Object>) () -> {
      // These paths are relative to the context, so a module "m" serves its login page at
      // "/m/login". The LoginFileServlet takes everything beneath that path.
      context.addServlet(new ServletHolder(new PreloginServlet()), preloginPath);
      context.addServlet(new ServletHolder(new LoginServlet()), loginPath);
      context.addServlet(new ServletHolder(new LoginFileServlet()), loginPath + "/*");
      context.addServlet(new ServletHolder(new LogoutServlet()), logoutPath);
      return null;
    });
    context.addServlet(new ServletHolder(new WebStartServlet()), webstartPath + "/*");

    // Each context gets its own session handler from newSessionHandler.
    context.setSessionHandler(newSessionHandler());
  }

  // Requires authentication on every path. In Jetty's role names "**" means any authenticated user
  // and "*" any declared role.
  private static ConstraintMapping makeAllMapping()
  {
    Constraint constraint = new Constraint();
    constraint.setName("FORM");
    constraint.setAuthenticate(true);
    constraint.setRoles(new String[]{ "**", "*" });

    // With HTTPS enabled and HTTPS-only set, the confidential data constraint makes Jetty redirect
    // plain requests to the HTTP configuration's secure port.
    BWebService service = (BWebService)Sys.getService(BWebService.TYPE);
    if (service.getHttpsEnabled() && service.getHttpsOnly())
    {
      constraint.setDataConstraint(2); // Constraint.DC_CONFIDENTIAL = 2;
    }

    ConstraintMapping mapping = new ConstraintMapping();
    mapping.setConstraint(constraint);
    mapping.setPathSpec("/*");
    return mapping;
  }

  // Recomputes the pool bounds from the properties plus the current connectors. It is called
  // before start and, through changed(), while running.
  private void updateThreadPool()
  {
    if (threadPool != null)
    {
      // With one HTTP connector of 1 acceptor and 2 selectors and an HTTPS connector of the same,
      // the baseline is 6. minThreads 8 and maxThreads 30 then give 14 and 36.
      int connectorThreadBaseline = 0;
      // minimum number of threads is min threads + acceptor threads + selector threads (of all connectors)
      for (Connector connector : jetty.getConnectors())
      {
        if (connector instanceof ServerConnector)
        {
          ServerConnector serverConnector = (ServerConnector)connector;
          connectorThreadBaseline += serverConnector.getAcceptors();
          connectorThreadBaseline += serverConnector.getSelectorManager().getSelectorCount();
        }
      }
      threadPool.setMinThreads(getMinThreads() + connectorThreadBaseline);
      threadPool.setMaxThreads(getMaxThreads() + connectorThreadBaseline);
      // The idle timeout is narrowed to int because the pool setter takes an int.
      threadPool.setIdleTimeout((int)getThreadIdleTimeout().getMillis());

      // This records the resulting pool minimum. enginePanic compares busy threads against it
      // before shedding HTTPS connections.
      minimumThreads = threadPool.getMinThreads();
    }
  }

  // Does nothing before the first start, when ncsaRequestLog is still null. Any failure is logged
  // through the lexicon rather than thrown.
  private void updateLoggingConfiguration()
  {
    AccessController.doPrivileged((PrivilegedAction<Void>) () -> {
      if (ncsaRequestLog != null)
      {
        try
        {
          ncsaRequestLog.stop();
          BNCSARequestLog options = getNCSALog();
          // Jetty replaces yyyy_mm_dd in the file name with the date, so one request log is
          // written per day in the configured directory.
          ncsaRequestLog.setFilename(ordToDirPath(getWebService().getLogFileDirectory()) +
            "/yyyy_mm_dd.request.log");
          ncsaRequestLog.setRetainDays(options.getRetainDays());
          ncsaRequestLog.setAppend(true);
          ncsaRequestLog.setExtended(options.getExtendedFormat());
          ncsaRequestLog.setLogCookies(options.getLogCookies());
          ncsaRequestLog.setLogTimeZone(options.getLogTimeZone().getId());

          // if logging is enabled and a logging handler is not set then restart to add it
          if ((options.getEnabled()) && (!logHandlerSet))
          {
            // The handler is only built during start, so enabling logging on a running server
            // needs a restart. A 1 ms delay makes it almost immediate.
            scheduleRestart(BRelTime.make(1));
          }

          // Starting only when enabled means disabling logging leaves the log stopped after the
          // stop at the top.
          if (getNCSALog().getEnabled())
          {
            ncsaRequestLog.start();
          }
        }
        catch (Exception e)
        {
          log.warning(getLexicon().getText("j.logConfigEx", new Object[] { e }));
        }
      }
      return null;
    });
  }

  // Accepts an ord whose last query is a FilePath. Anything else throws IllegalStateException, and
  // an ord with no queries fails on the array index.
  private static String ordToDirPath(BOrd ord)
    throws Exception
  {
    OrdQuery[] queries = ord.parse();
    OrdQuery lastQuery = queries[queries.length - 1];
    if (lastQuery instanceof FilePath)
    {
      File dir = BFileSystem.INSTANCE.pathToLocalFile((FilePath)lastQuery);
      // The directory is created if missing, and the result of mkdirs is not checked.
      dir.mkdirs();
      return dir.getAbsolutePath();
    }
    throw new IllegalStateException("not a directory: " + ord);
  }

  // Only positive values override. Zero or negative keeps whatever the copied base configuration
  // already has.
  private static void applyServerConfig(BJettyServerConnector serverConnectorConfig, HttpConfiguration config)
  {
    if (serverConnectorConfig.getOutputBufferSize() > 0)
    {
      config.setOutputBufferSize(serverConnectorConfig.getOutputBufferSize());
    }
    if (serverConnectorConfig.getOutputAggregationSize() > 0)
    {
      config.setOutputAggregationSize(serverConnectorConfig.getOutputAggregationSize());
    }
  }

  // Changes made while the component is not running are ignored entirely.
  @Override
  public void changed(Property property, Context context)
  {
    if (!isRunning())
    {
      return;
    }
    // Thread settings and logging are applied on the component's queue through post, without a
    // restart.
    if ((minThreads == property) || (maxThreads == property) || (threadIdleTimeout == property))
    {
      post(this::updateThreadPool);
    }
    else if (NCSALog == property)
    {
      post(this::updateLoggingConfiguration);
    }
    else // heavyweight restart
    {
      // super.changed runs first. The restart is then scheduled only if isRestartRequired agrees.
      super.changed(property, context);
      if (isRestartRequired(property, context))
      {
        scheduleRestart();
      }
    }
  }

  // Facets for minThreads and maxThreads are computed per call, so the editor limits track the
  // current thread counts.
  @Override
  public BFacets getSlotFacets(Slot slot)
  {
    if (slot.isProperty())
    {
      Property prop = slot.asProperty();
      if ((prop == minThreads || prop == maxThreads))
      {
        int minThreadCount; // the value to restrict the minimum property to
        // In a proxy component space the count comes from the station over RPC. If the RPC yields
        // nothing, it is computed locally.
        if (getComponentSpace() != null && getComponentSpace().isProxyComponentSpace())
        {
          // if we're not inside the station, fetch our minimum thread count from one that is
          minThreadCount = (Integer)FoxRpcUtil.doSilentRpc(this, "calcMinNeededThreads").orElseGet(() -> calcMinNeededThreads(null));
        }
        else
        {
          minThreadCount = calcMinNeededThreads(null);
        }
        // For minThreads, the allowed maximum is the current maxThreads, added to the slot's
        // static MIN facet.
        if (prop == minThreads)
        {
          // result: existing slot facets plus max = maxThreads
          return BFacets.make(minThreads.getFacets(), BFacets.make("max", getMaxThreads()));
        }
        else // prop == maxThreads
        {
          // min = max(getMinThreads(), minThreads.getDefaultValue() + 2, minThreadCount)
          int maxThreadsMin = Math.max(getMinThreads(), ((BNumber)minThreads.getDefaultValue()).getInt() + 2);
          // For example, a default minimum of 8 gives at least 10. With minThreads 12 and 15
          // needed threads, the facet is min = 15.
          return BFacets.make("min", Math.max(maxThreadsMin, minThreadCount));
        }
      }
    }
    return super.getSlotFacets(slot);
  }

  // Exposed for reading over fox and box. It adds the base count for the cores to the running
  // server's thread count, or, with no server, to the count derived from the connector properties.
  @NiagaraRpc(permissions = "r", transports = { @Transport(type = TransportType.fox), @Transport(type = TransportType.box) })
  public int calcMinNeededThreads(Context cx)
  {
    return JettyThreadUtil.getBaseThreadCount(getCores(cx)) + Optional.ofNullable(jetty)
      .map(JettyThreadUtil::getThreadCount)
      .orElseGet(this::calcThreadsFromProperties);
  }

  @NiagaraRpc(permissions = "r", transports = { @Transport(type = TransportType.box), @Transport(type = TransportType.fox) })
  public int getCores(Context cx)
  {
    return Runtime.getRuntime().availableProcessors();
  }

  // Sums acceptor and selector threads for every BJettyServerConnector property, using the
  // station's core count fetched over RPC when in a proxy space.
  private int calcThreadsFromProperties()
  {
    int cores;
    if (getComponentSpace() != null && getComponentSpace().isProxyComponentSpace())
    {
      cores = (Integer)FoxRpcUtil.doSilentRpc(this, "getCores").orElseGet(() -> getCores(null));
    }
    else
    {
      cores = getCores(null);
    }
    // Both connector structs are counted whether their port is enabled or not.
    return getProperties().stream()
                          .filter(property -> property.getType().is(BJettyServerConnector.TYPE))
                          .map(property -> (BJettyServerConnector)get(property))
                          .mapToInt(property -> JettyThreadUtil.calcThreads(property.getAcceptorThreads(),
                            property.getSelectorThreads(),
                            cores))
                          .sum();
  }

  // The single-property form is wrapped into an array so both forms share one selection rule.
  @Override
  public IPropertyValidator getPropertyValidator(Property property, Context context)
  {
    return getPropertyValidator(new Property[]{ property }, context);
  }

  @Override
  public IPropertyValidator getPropertyValidator(Property[] properties, Context context)
  {
    List<Property> props = Arrays.asList(properties);
    // The connector check comes first. A batch containing both connector settings and min or max
    // threads gets only the connector validator.
    if (props.stream().anyMatch(property -> property.getType().is(BJettyServerConnector.TYPE)))
    {
      return new ConnectorThreadPropertyValidator();
    }
    else if (props.contains(minThreads) || props.contains(maxThreads))
    {
      return new ThreadCountPropertyValidator();
    }
    return super.getPropertyValidator(properties, context);
  }

  // Rejects connector thread changes that would push the needed threads above maxThreads. For
  // example, 20 needed with 3 current connector threads and 5 proposed gives 22, which fails when
  // maxThreads is 20.
  private class ConnectorThreadPropertyValidator implements IPropertyValidator
  {
    @Override
    public void validateSet(Validatable validatable, Context context)
    {
      int currentAcceptors =
        ((BNumber)validatable.getExistingValue("acceptorThreads")).getInt();
      int currentSelectors =
        ((BNumber)validatable.getExistingValue("selectorThreads")).getInt();
      // A value that is not being changed falls back to the existing one, so a change to one field
      // is checked together with the other's current value.
      int newAcceptors =
        Optional.ofNullable(validatable.getProposedValue("acceptorThreads"))
                .map(value -> ((BNumber)value).getInt())
                .orElse(currentAcceptors);
      int newSelectors =
        Optional.ofNullable(validatable.getProposedValue("selectorThreads"))
                .map(value -> ((BNumber)value).getInt())
                .orElse(currentSelectors);
      // The core count is fetched over RPC. When the RPC returns empty, the local value is used
      // instead.
      int cores = (Integer)FoxRpcUtil.doSilentRpc(BJettyWebServer.this, "getCores").
        orElseGet(() -> BJettyWebServer.this.getCores(null));
      int neededThreads = JettyThreadUtil.calcThreads(newAcceptors, newSelectors, cores);
      int currentThreads = JettyThreadUtil.calcThreads(currentAcceptors, currentSelectors, cores);
      int minThreads = BJettyWebServer.this.calcMinNeededThreads(context);
      // Swaps the current connector threads for the proposed ones in the overall minimum.
      int newMinThreads = minThreads - currentThreads + neededThreads;
      if (newMinThreads > BJettyWebServer.this.getMaxThreads())
      {
        throw new LocalizableRuntimeException("jetty",
          "jetty.notEnoughThreads",
          new Object[]{ newMinThreads, BJettyWebServer.this.getMaxThreads() });
      }
    }
  }

  // Checks a proposed min and max together. Min 10 with max 8 fails with minThreadsMustBeSmaller,
  // and max 15 against 18 needed fails with notEnoughThreads.
  private class ThreadCountPropertyValidator implements IPropertyValidator
  {
    @Override
    public void validateSet(Validatable validatable, Context context)
    {
      int currentMinThreads =
        ((BNumber)validatable.getExistingValue(minThreads)).getInt();
      int currentMaxThreads =
        ((BNumber)validatable.getExistingValue(maxThreads)).getInt();
      int newMinThreads =
        Optional.ofNullable(validatable.getProposedValue(minThreads))
                .map(value -> ((BNumber)value).getInt())
                .orElse(currentMinThreads);
      int newMaxThreads =
        Optional.ofNullable(validatable.getProposedValue(maxThreads))
                .map(value -> ((BNumber)value).getInt())
                .orElse(currentMaxThreads);
      // Fields not being changed use their existing values, so setting max alone is still checked
      // against the current min.
      if (newMinThreads > newMaxThreads)
      {
        throw new LocalizableRuntimeException("jetty",
          "jetty.minThreadsMustBeSmaller",
          new Object[]{ newMinThreads, newMaxThreads });
      }
      // The needed count comes from the running server or, with no server, from the connector
      // properties.
      int minNeededThreads = BJettyWebServer.this.calcMinNeededThreads(context);
      if (newMaxThreads < minNeededThreads)
      {
        throw new LocalizableRuntimeException("jetty",
          "jetty.notEnoughThreads", new Object[]{ minNeededThreads, newMaxThreads });
      }
    }
  }

  private static ClassLoader getWebAppClassLoader(NModule module)
  {
    return new CompositeClassLoader(module.getClassLoader());
  }

  // Parent-first class loading asks this class's loader first. findClass and the resource lookups
  // below run only when the parent fails, and then they consult the module's loader.
  private static final class CompositeClassLoader
    extends ClassLoader
  {
    private CompositeClassLoader(ClassLoader clsLoader)
    {
      super(CompositeClassLoader.class.getClassLoader());
      this.clsLoader = clsLoader;
    }

    @Override
    protected Class<?> findClass(String name) throws ClassNotFoundException
    {
      // This delegates to the module loader's full loadClass, which applies that loader's own
      // delegation.
      return clsLoader.loadClass(name);
    }

    @Override
    protected URL findResource(String name)
    {
      // A resource missing from the parent is looked up in the module loader, and null is returned
      // if both lack it.
      return clsLoader.getResource(name);
    }

    @Override
    protected Enumeration<URL> findResources(String name) throws IOException
    {
      // ClassLoader.getResources merges the parent's results with these module results.
      return clsLoader.getResources(name);
    }

    private final ClassLoader clsLoader;
  }

  /**
   * Get the registered servlets.
   *
   * @return the servlet array
   * @see javax.baja.web.BWebServlet
   */
  public BWebServlet[] getServlets()
  {
    // The array is copied under the map lock, so callers get a snapshot that later registrations
    // do not change.
    BWebServlet[] servlets;
    synchronized (byServletName)
    {
      Collection<BWebServlet> c = byServletName.values();
      servlets = new BWebServlet[c.size()];
      servlets = c.toArray(servlets);
    }
    return servlets;
  }

  @Override
  protected void doRegister(BWebServlet servlet)
  {
    // An invalid name is logged, marked invalid and never stored, so it is not mounted now or on a
    // later start.
    String name = servlet.getServletName();
    if (!SlotPath.isValidName(name))
    {
      Lexicon lex = Lexicon.make("web");
      String msg = lex.getText("web.badServletName", new Object[] { name });
      log.log(Level.SEVERE, msg);
      servlet.setValidServletName(false);
      return;
    }

    BWebServlet s;
    // Check-and-put happens under the lock so two registrations of one name cannot both win.
    // Mounting happens after the lock is released.
    synchronized (byServletName)
    {
      s = byServletName.get(name);
      if (s == null)
      {
        byServletName.put(name, servlet);
      }
    }
    if (s == null)
    {
      servlet.setValidServletName(true);
      addWebServlet(servlet);
    }
    else if (s != servlet)
    {
      // A different servlet under a taken name is rejected. Re-registering the same instance falls
      // through both branches and does nothing.
      Lexicon lex = Lexicon.make("web");
      String msg = lex.getText("web.duplicateServlet", new Object[] { name });
      log.log(Level.SEVERE, msg);
      servlet.setValidServletName(false);
    }
  }

  private void addWebServlet(final BWebServlet servlet)
  {
    // Before the first start, or while the server is down, this does nothing. The servlet is then
    // mounted by the loop in doStartWebServer.
    if ((contextHandlers != null) && (jetty != null))
    {
      AccessController.doPrivileged((PrivilegedAction<Void>) () -> {
        final String servletName = servlet.getServletName();
        ServletContextHandler wsHandler = new ServletContextHandler(ServletContextHandler.SESSIONS | ServletContextHandler.SECURITY);
        wsHandler.setContextPath("/" + servletName);
        wsHandler.addServlet(new ServletHolder(servlet.getHttpServlet()), "/*");
        wsHandler.setAllowNullPathInfo(true);

        configureNiagaraWebApp(wsHandler);

        // The handler is recorded so doUnregister can remove the same context later.
        byHandler.put(servlet, wsHandler);

        // On a running collection, addManaged starts the new context right away. Before start,
        // adding it is enough because it starts with the collection.
        if (contextHandlers.isStarted())
        {
          wsHandler.setServer(jetty);
          contextHandlers.addManaged(wsHandler);
        }
        contextHandlers.addHandler(wsHandler);
        return null;
      });
    }
  }

  // Removes by identity from the registry and, if a server is built, takes its context out of the
  // collection.
  @Override
  protected void doUnregister(final BWebServlet servlet)
  {
    synchronized (byServletName)
    {
      // Removing from the values view deletes any entry mapped to this exact instance.
      byServletName.values().removeIf(ws -> ws == servlet);
    }

    // With no server built, only the registry entry is removed.
    if (contextHandlers != null)
    {
      final Handler handler = byHandler.get(servlet);

      if (handler != null)
      {
        byHandler.remove(servlet);
        AccessController.doPrivileged((PrivilegedAction<Void>) () -> {
          contextHandlers.removeHandler(handler);
          return null;
        });
      }
    }
  }

  // Builds a NiagaraSessionHandler with secure-only and HTTP-only session cookies whose path is
  // the root.
  private SessionHandler newSessionHandler()
  {
    NiagaraSessionHandler sessionHandler = new NiagaraSessionHandler();

    // Mark the session cookie secure on secure requests
    sessionHandler.setSecureRequestOnly(true);

    // JS should not have access to cookies
    sessionHandler.setHttpOnly(true);

    // The path used for all set cookies
    final SessionCookieConfig sessionCookieConfig = sessionHandler.getSessionCookieConfig();
    // A root cookie path makes the one session cookie apply to every module and servlet context.
    sessionCookieConfig.setPath("/");

    return sessionHandler;
  }

  // A link to the station Jetty spy is written ahead of the inherited output.
  @Override
  public void spy(SpyWriter out)
    throws Exception
  {
    out.w("<div><a href='spy:/" + jettySpyName + "'>Station Jetty Spy</a></div>");
    super.spy(out);
  }

  // Added only if absent, so repeated service starts keep the existing directory and its children.
  private void addJettySpy()
  {
    if (Spy.ROOT.find(jettySpyName) == null)
    {
      Spy.ROOT.add(jettySpyName, new JettySpy());
    }
  }

  private void removeJettySpy()
  {
    Spy.ROOT.remove(jettySpyName);
  }

  // The spy directory for the web server. It holds the speed test and, per run, the statistics and
  // settings spies, and writes server details.
  private final class JettySpy
    extends SpyDir
  {
    public JettySpy()
    {
      add("speedTest", new SpeedTestSpy());
    }

    @Override
    public void write(SpyWriter out)
      throws Exception
    {
      out.startProps();

      // The link uses the registered BJettyWebServer service, not this spy's enclosing instance.
      BJettyWebServer webServer = (BJettyWebServer)Sys.getService(BJettyWebServer.TYPE);
      out.w("<div><a href='spy:/nav/localhost/station" + webServer.toPathString() +
        "'>Jetty Web Server Component</a></div>");

      super.write(out);

      out.trTitle("Jetty", 2);
      out.prop("Version", Server.getVersion());
      out.prop("Validate certificate", validateCertificate);
      out.prop("Connection idle timeout", idleTimeout);

      // jetty and threadPool are copied into locals once, so a stop during rendering cannot swap
      // them between the check and the use.
      Server server = jetty;
      boolean isRunning = ((server != null) && server.isRunning());
      if (isRunning)
      {
        QueuedThreadPool pool = threadPool;
        if (pool != null)
        {
          // A detailed dump is turned on only for this one dump and then turned off again.
          pool.setDetailedDump(true);
          out.w("<tr class='spy-prop'><td class='spy-prop-name'>")
             .w("threadPool")
             .w("</td><td class='spy-prop-value'>")
             .w("<pre>")
          .safe(AccessController.doPrivileged(
              (PrivilegedAction<String>)((ContainerLifeCycle)pool)::dump)).w(
              "</pre>").w("</td></tr>\n");
          pool.setDetailedDump(false);
        }
      }

      out.endProps();

      // With no running server, only this note appears below the Jetty properties.
      if (!isRunning)
      {
        out.write("Jetty is not running");
      }
    }
  }

  // Writes empty latency and speed fields that the speedTest.js script fills in on the page.
  private static final class SpeedTestSpy
    extends Spy
  {
    @Override
    public void write(SpyWriter out)
      throws Exception
    {
      out.startProps();
      out.trTitle("Speed Test", 2);
      out.prop("Estimated Latency", "<span id='latency' style='min-width: 100px; display: block'></span>");
      out.prop("Download Speed", "<span id='download'></span>");
      out.prop("Upload Speed", "<span id='upload'></span>");
      out.endProps();

      // The hidden CSRF token is written only when there is a current super session.
      INiagaraSuperSession superSession = SessionUtil.getCurrentNiagaraSuperSession();
      if (superSession != null)
      {
        out.w("<input type='hidden' id='csrfToken' value='").w(superSession.getCsrfToken()).w("'/>");
      }

      // A FINE diagnostic log sets window.speedTestResults for the script.
      if (diagnosticLog.isLoggable(Level.FINE))
      {
        out.w("<script type='text/javascript'>window.speedTestResults=true;</script>");
      }
      out.w("<script type='text/javascript' src='module://web/rc/util/speedTest.js'></script>");
    }
  }

  // Must run before jetty.start. addAllJettyStatisticsSpy later looks up the resulting statistics
  // beans on each connector.
  private void initializeJettyStatistics()
  {
    // Install ServerConnectionStatistics on connectors
    ServerConnectionStatistics.addToAllConnectors(jetty);
  }

  // Adds one statistics spy per container connector, keyed by its name. It is called only after
  // start and only with diagnostics on.
  private void addAllJettyStatisticsSpy()
  {
    JettySpy jettySpy = (JettySpy)Spy.ROOT.find(jettySpyName);
    if (jettySpy == null)
    {
      return;
    }

    for (Connector connector : jetty.getConnectors())
    {
      if (connector instanceof Container)
      {
        Container container = (Container)connector;
        ConnectionStatistics stats = container.getBean(ConnectionStatistics.class);

        // Named connectors use their name, and unnamed ones their toString.
        String connectorName = connector.getName();
        if ((connectorName == null) || connectorName.isEmpty())
        {
          connectorName = connector.toString();
        }

        if (stats != null)
        {
          jettySpy.add(connectorName, new JettyStatisticsSpy(stats));
        }
        else
          log.warning("Could not find stats for connector " + connectorName);
      }
    }
  }

  // Only statistics spies are removed. The speed test and the settings spies stay in place.
  private void removeAllJettyStatisticsSpy()
  {
    JettySpy jettySpy = (JettySpy)Spy.ROOT.find(jettySpyName);
    if (jettySpy == null)
    {
      return;
    }

    // Each child is checked by type before removal, so other spy kinds under the directory are
    // untouched.
    for (String name : jettySpy.list())
    {
      Spy spy = jettySpy.find(name);
      if (spy != null && spy instanceof JettyStatisticsSpy)
      {
        jettySpy.remove(name);
      }
    }
  }

  // Reads the live ConnectionStatistics on each render, so values reflect the moment the page is
  // written.
  private static final class JettyStatisticsSpy
    extends Spy
  {
    private JettyStatisticsSpy(ConnectionStatistics stats)
    {
      this.stats = stats;
    }

    @Override
    public void write(SpyWriter out)
      throws Exception
    {
      out.startProps();
      out.trTitle("Connector stats", 2);
      out.prop("state", stats.getState());
      out.prop("received bytes", stats.getReceivedBytes());
      out.prop("received bytes rate", stats.getReceivedBytesRate());
      out.prop("sent bytes", stats.getSentBytes());
      out.prop("sent bytes rate", stats.getSentBytesRate());
      out.prop("max duration (ms)", stats.getConnectionDurationMax());
      out.prop("mean duration (ms)", stats.getConnectionDurationMean());
      out.prop("stddev duration (ms)", stats.getConnectionDurationStdDev());
      out.prop("total connections", stats.getConnectionsTotal());
      out.prop("current connections", stats.getConnections());
      out.prop("max connections", stats.getConnectionsMax());
      out.prop("received messages", stats.getReceivedMessages());
      out.prop("received messages rate", stats.getReceivedMessagesRate());
      out.prop("sent messages", stats.getSentMessages());
      out.prop("sent messages rate", stats.getSentMessagesRate());
      out.endProps();
    }

    private ConnectionStatistics stats;
  }

  // Adds four settings spies under fixed names, each showing the struct instance current at this
  // start.
  private void addAllJettyStructsSpy()
  {
    JettySpy jettySpy = (JettySpy)Spy.ROOT.find(jettySpyName);
    if (jettySpy == null)
    {
      return;
    }

    jettySpy.add("denialOfServiceSettings",
      new JettyStructPropertySpy("Denial of Service Settings", getDenialOfServiceSettings()));
    jettySpy.add("qualityOfServiceSettings",
      new JettyStructPropertySpy("Quality Of Service Settings", getQualityOfServiceSettings()));
    jettySpy.add("connectionLimitSettings",
      new JettyStructPropertySpy("Connection Limit Settings", getConnectionLimit()));
    jettySpy.add("acceptRateLimitSettings",
      new JettyStructPropertySpy("Accept Rate Limit Settings", getAcceptRateLimit()));
  }

  // Only settings spies are removed, leaving the speed test and statistics spies in place.
  private void removeAllJettyStructsSpy()
  {
    JettySpy jettySpy = (JettySpy)Spy.ROOT.find(jettySpyName);
    if (jettySpy == null)
    {
      return;
    }

    for (String name : jettySpy.list())
    {
      Spy spy = jettySpy.find(name);
      if (spy != null && spy instanceof JettyStructPropertySpy)
      {
        jettySpy.remove(name);
      }
    }
  }

  // Lists every property of the wrapped struct. It is an inner class so it can read the current
  // server's AcceptRateLimit bean.
  private final class JettyStructPropertySpy
    extends Spy
  {
    JettyStructPropertySpy(String name, BStruct toSpy)
    {
      this.structToSpy = toSpy;
      this.name = name;
    }

    @Override
    public void write(SpyWriter out)
      throws Exception
    {
      out.startProps();
      out.trTitle(name, 2);
      SlotCursor<Property> c = structToSpy.getProperties();
      while (c.next())
      {
        out.prop(c.slot(), c.get());
      }
      // The accept rate struct also shows the live rate from Jetty's AcceptRateLimit bean, when
      // one is registered.
      if (structToSpy instanceof BJettyAcceptRateLimit)
      { // add extra non-persistent property for accept rate limit
        AcceptRateLimit acceptRateLimit = jetty.getBean(AcceptRateLimit.class);
        if (acceptRateLimit != null)
        {
          out.prop("currentRate", acceptRateLimit.getRate());
        }
      }
      out.endProps();
    }

    String name = null;
    BStruct structToSpy = null;
  }

  // cacheSessionsAndRestart is queued as an Invocation and returns null. Every other action uses
  // the default posting.
  @Override
  public IFuture post(Action action, BValue argument, Context cx)
  {
    if (action == cacheSessionsAndRestart)
    {
      post(new Invocation(this, action, argument, cx));
      return null;
    }
    return super.post(action, argument, cx);
  }

  // The static lock serializes these restarts across all instances.
  public final void doCacheSessionsAndRestart(Context cx)
    throws Exception
  {
    // The retainSessions=TRUE facet is the one doStopWebServer(Context) reads to keep HTTP
    // sessions rather than invalidate them.
    synchronized (restartLock)
    {
      // restart
      doRestart(new BasicContext(Context.NULL, BFacets.make("retainSessions", BBoolean.TRUE)));
    }
  }

  /**
   * Enters or exits the panic state; invoked through {@link #fw} with id 1003.
   *
   * @param panic whether to enter or exit the panic state
   * @see NiagaraManagedSelector#onSelectFailed
   */
  protected final void enginePanic(boolean panic)
  {
    try
    {
      // Acts only when the service is enabled, its web server reports the started state, HTTPS is
      // enabled and an HTTPS connector exists.
      if (getWebService().getEnabled() && getWebService().getWebServer() != null &&
        ServerState.started.name().equals(getWebService().getWebServer().getServerState()) &&
        getWebService().getHttpsEnabled() && (httpsConnector != null))
      {
        if (panic)
        {
          // The flag is set even if no load is shed, so secure select failures stay ignored until
          // panic exits.
          ignoreHttpsSelectFailure = true;
          if (httpsConnector.isRunning())
          {
            // With a pool minimum of 36 and 40 busy threads, every HTTPS endpoint is closed and
            // the connector stopped. At 36 or fewer busy threads nothing else happens.
            if (minimumThreads < threadPool.getBusyThreads())
            {
              // too many busy threads: drop the https endpoints and stop the connector
              for (EndPoint endPoint : httpsConnector.getConnectedEndPoints())
              {
                try
                {
                  IO.close(endPoint);
                }
                catch (Throwable ignored)
                {
                }
              }
              // Stopping the connector refuses new HTTPS connections until panic exits.
              httpsConnector.stop();
            }
          }
        }
        else
        {
          // Exiting panic restarts a stopped HTTPS connector before clearing the flag.
          if (httpsConnector.isStopped())
          {
            httpsConnector.start();
          }
          ignoreHttpsSelectFailure = false;
        }
      }
    }
    catch (Exception e)
    {
      log.log(Level.WARNING, "Failed to " + (panic ? "enter" : "exit") + " panic state", e);
    }
  }

  @Override
  public Object fw(int callVariant, Object p0, Object p1, Object p2, Object p3)
  {
    // id 1003 calls enginePanic, unboxing p0 as a Boolean. The call still falls through to
    // super.fw, whose result is returned.
    if (1003 == callVariant)
    {
      enginePanic((Boolean)p0);
    }
    return super.fw(callVariant, p0, p1, p2, p3);
  }

  // Extends Jetty's ConnectionLimit to mirror current and peak counts into the settings struct and
  // to log when limiting starts and stops.
  private class NiagaraConnectionLimit
    extends ConnectionLimit
  {
    public NiagaraConnectionLimit(@Name("maxConnections") int maxConnections, @Name("server") Server server)
    {
      super(maxConnections, server);
    }

    @Override
    public void onOpened(Connection connection)
    {
      super.onOpened(connection);
      BJettyConnectionLimit limit = BJettyWebServer.this.getConnectionLimit();
      if (limit.getTrackConnections())
      {
        // The counters are written with DIAGNOSTIC_CONTEXT, the context isRestartRequired exempts.
        int connections = getConnections();
        limit.setInt(BJettyConnectionLimit.currentConnections, connections, DIAGNOSTIC_CONTEXT);
        // The peak only rises here. With 12 open and a peak of 10, the peak becomes 12.
        if (connections > limit.getPeakConnections())
        {
          limit.setInt(BJettyConnectionLimit.peakConnections, connections, DIAGNOSTIC_CONTEXT);
        }
      }
    }

    @Override
    public void onClosed(Connection connection)
    {
      super.onClosed(connection);
      BJettyConnectionLimit limit = BJettyWebServer.this.getConnectionLimit();
      if (limit.getTrackConnections())
      {
        limit.setInt(BJettyConnectionLimit.currentConnections, getConnections(), DIAGNOSTIC_CONTEXT);
      }
    }

    /**
     * These messages are logged each time Jetty enters or leaves the limited state.
     */
    @Override
    protected void limit()
    {
      super.limit();
      log.warning("Webserver maximum connection limit " + getMaxConnections() +
        " reached, limiting new connections");
    }

    @Override
    protected void unlimit()
    {
      super.unlimit();
      log.info("Webserver maximum connection limit cleared");
    }
  }

  // A ServerConnector whose selector manager builds NiagaraManagedSelectors, giving each the
  // connector's public port, its secure flag and one shared RestartSelectorTask.
  private class NiagaraCustomConnector
    extends ServerConnector
  {
    public NiagaraCustomConnector(Server server,
                                  int acceptors,
                                  int selectors,
                                  int port,
                                  boolean secure,
                                  ConnectionFactory... factories)
    {
      super(server, acceptors, selectors, factories);
      this.port = port;
      this.secure = secure;
    }

    @Override
    protected SelectorManager newSelectorManager(Executor executor, Scheduler scheduler, int selectors)
    {
      // An anonymous ServerConnectorManager whose only change is the kind of selector it creates.
      return new ServerConnectorManager(executor, scheduler, selectors)
      {
        @Override
        protected ManagedSelector newSelector(int id)
        {
          return new NiagaraManagedSelector(this, id, port, secure, onSelectFailConsumer);
        }
      };
    }

    /*
     *  port for server connector (http / https)
     */
    int port;
    /*
        secure for server connector
     */
    boolean secure;
    /*
     *  Restart selector when selectFailed is called
     */
    private final java.util.function.Consumer<NiagaraManagedSelector> onSelectFailConsumer =
      new RestartSelectorTask();
  }

  /**
   * extended ManagedSelector that executes onSelectFail in own thread and stops and starts the selector
   */
  private static class NiagaraManagedSelector
    extends ManagedSelector
  {
    /**
     * A ManagedSelector that tracks its open endpoints. On a select failure it closes them and
     * hands itself to a consumer that restarts it.
     */
    public NiagaraManagedSelector(SelectorManager selectorManager, int id,
                                  int port, boolean secure, Consumer<NiagaraManagedSelector> onSelectFailConsumer)
    {
      super(selectorManager, id);
      this.onSelectFailConsumer = onSelectFailConsumer;
      this.port = port;
      this.secure = secure;
    }

    /**
     * The endpoint is tracked after Jetty's own handling. The set is concurrent because it is read
     * and cleared on the failure path.
     */
    @Override
    protected void endPointOpened(EndPoint endPoint)
    {
      super.endPointOpened(endPoint);
      endpoints.add(endPoint);
    }

    @Override
    protected void endPointClosed(EndPoint endPoint)
    {
      super.endPointClosed(endPoint);
      endpoints.remove(endPoint);
    }

    /**
     * Secure selectors do nothing during panic, leaving endpoints open. Otherwise every tracked
     * endpoint is closed and the selector restarted.
     */
    @Override
    protected void onSelectFailed(Throwable cause)
    {
      if (ignoreHttpsSelectFailure &&
        secure) // only entering panic state kills https socket, never http
      {
        return; // don't clear endpoints
      }
      if (log.isLoggable(Level.FINE))
      {
        log.fine("Selector thread '" + Thread.currentThread().getName() +
          "' select() failure (" + cause + "), restarting selector");
        if (log.isLoggable(Level.FINEST))
        {
          // getMessage() doesn't contain stack trace
          log.log(Level.FINE, "Stack trace:", cause);
        }
      }
      // Each endpoint's connection is closed before the endpoint itself. Errors are swallowed so
      // one failure does not stop the rest.
      endpoints.forEach(endpoint -> {
        if (endpoint.getConnection() != null)
        {
          try
          {
            IO.close(endpoint.getConnection());
          }
          catch (Throwable ignored)
          {
          }
        }
        try
        {
          IO.close(endpoint);
        }
        catch (Throwable ignored)
        {
        }
      });
      endpoints.clear();
      // The restart runs on a new thread, so this callback returns to Jetty without waiting for
      // the selector's stop and start.
      new Thread(() -> onSelectFailConsumer.accept(this), "OnSelectFailedTask").start();
    }

    /*
     *  port for server connector (http / https)
     */
    int port;
    /*
        secure for server connector
     */
    boolean secure;

    /**
     * Holds this selector's open endpoints, used only by onSelectFailed.
     */
    private final Set<EndPoint> endpoints = ConcurrentHashMap.newKeySet();
    private final java.util.function.Consumer<NiagaraManagedSelector> onSelectFailConsumer;
  }

  /**
   * restart selector when onSelectFailed is called
   */
  private class RestartSelectorTask
    implements java.util.function.Consumer<NiagaraManagedSelector>
  {
    /**
     * Stops and starts the same selector. If either step throws, the whole web server is restarted
     * instead.
     */
    @Override
    public void accept(NiagaraManagedSelector customManagedSelector)
    {
      try
      {
        customManagedSelector.stop(); // stop the selector
        if (log.isLoggable(Level.FINE))
        {
          log.fine("RestartSelectorTask stopped selector for connector port " + customManagedSelector.port);
        }
        customManagedSelector.start(); // restart the selector
        if (log.isLoggable(Level.FINE))
        {
          log.fine("RestartSelectorTask started selector for connector port " + customManagedSelector.port);
        }
        // The count is incremented only after both stop and start succeed.
        selectorRestartCount = selectorRestartCount + 1;
      }
      catch (Exception e)
      {
        // The failure is logged with its port, and then the web service's server is restarted.
        log.log(Level.SEVERE, "RestartSelectorTask failed to restart the webserver selector on port " +
          customManagedSelector.port + ", restarting webserver", e);
        getWebService().getWebServer().restart();
      }
    }
  }

  private int selectorRestartCount = 0;

  private static final Logger log = Logger.getLogger("web");
  // Only these MIME types are compressed, and only when the web service enables gzip.
  private static final String[] GZIP_MIME_TYPES = {
    "text/plain",
    "text/html",
    "text/css",
    "text/javascript",
    "application/xml",
    "application/xhtml+xml",
    "application/rss+xml",
    "application/javascript",
    "application/x-javascript",
    "application/json",
  };

  // Changes to these properties never schedule a restart. Matching is by property identity.
  private static final Set<Property> restartBlacklist = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
    BWebService.requireHttpsForPasswords,
    BWebService.xFrameOptions,
    BWebService.loginTemplate,
    BWebService.clientEnvironments,
    BWebService.showStackTrace,
    BWebService.appletModuleCachingType,
    BAbstractService.status,
    BAbstractService.faultCause,
    BAbstractService.enabled,
    BWebServer.serverState)));

  // Read from spy, panic and RPC threads, hence volatile. It is null before the first start and
  // after a successful stop.
  private volatile Server jetty;
  // Replaced on each start. A non-null value lets addWebServlet mount servlets right away.
  private volatile ContextHandlerCollection contextHandlers;
  // The field keeps the last pool after stop, and the stop logic checks its state before stopping
  // or joining it.
  private volatile PrivilegedQueuedThreadPool threadPool;
  // The pool minimum from the last updateThreadPool, used as the busy-thread threshold in
  // enginePanic.
  private volatile int minimumThreads = 0;

  private static final String HTTP_CONNECTOR_NAME = "niagaraHttp";
  private static final String HTTPS_CONNECTOR_NAME = "niagaraHttps";
  // Kept after stop. enginePanic checks the server state before using it.
  private volatile ServerConnector httpConnector;
  private volatile ServerConnector httpsConnector;

  private ContextSessionData contextSessionData;
  private boolean invalidateSessionsOnStop = true;
  private volatile NCSARequestLog ncsaRequestLog;
  // Built once and shared by every context's security handler.
  private volatile Authenticator authenticator;
  private boolean logHandlerSet;
  // Static and volatile, so one list is shared by all instances and visible to every thread once
  // it is set.
  private static volatile Collection<TypeInfo> profileFilterFactories;
  /**
   * Registered servlets by servlet name; the first registration of a name is kept
   */
  private final Map<String, BWebServlet> byServletName = new HashMap<>();
  // Maps each mounted servlet to its context so doUnregister can remove it.
  private final Map<BWebServlet, Handler> byHandler = new HashMap<>();

  private static final String preloginPath = "/prelogin";
  private static final String loginPath = "/login";
  private static final String logoutPath = "/logout";
  private static final String webstartPath = "/webstart";
  // The login service and every security handler use this realm, so they must stay equal.
  private static final String defaultRealmName = "station";

  private static final String jettySpyName = "stationJetty";
  private static final String downloadSpyName = "downloadTest";

  private static final Logger diagnosticLog = Logger.getLogger("diagnostics.web.speedTest");

  // Read once at class load from the web.validateCertificate system property.
  private static final boolean validateCertificate = AccessController.doPrivileged(
    (PrivilegedAction<Boolean>)() -> Boolean.getBoolean("web.validateCertificate"));

  // In milliseconds. Integer.getInteger returns 300000 when the property is missing or unparsable.
  private static final int idleTimeout = AccessController.doPrivileged(
    (PrivilegedAction<Integer>)() -> Integer.getInteger("web.idleTimeout", 5 * 60 * 1000));

  // In seconds. The default of 180 * 24 * 60 * 60 is 15552000, or 180 days.
  private static final long HSTS_MAX_AGE = AccessController.doPrivileged(
    (PrivilegedAction<Long>)() -> Long.getLong("hstsMaxAge", 180 * 24 * 60 * 60));

  // Set after each successful start and passed to unregister on stop.
  private String trustAnchorConsumerId = null;

  // Static, so cacheSessionsAndRestart calls on different instances also wait for each other.
  private static final Object restartLock = new Object();

  // Static and shared by all instances. It is created by the first QNX connector with acceptors,
  // and cancelled and nulled on stop.
  private static Timer QNX_ACCEPTOR_THREAD_GC_TIMER = null;

  // Requests a garbage collection on each run of the QNX acceptor timer.
  private static class GCTimerTask extends TimerTask {

    @Override
    public void run()
    {
      if(log != null && log.isLoggable(Level.FINE)) {
        log.fine("Requesting GC for acceptor thread usage");
      }
      System.gc();
    }
  }
}
