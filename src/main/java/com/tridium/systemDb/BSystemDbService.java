package com.tridium.systemDb;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.alarm.AlarmSupport;
import javax.baja.alarm.BAlarmRecord;
import javax.baja.alarm.BAlarmSourceInfo;
import javax.baja.driver.ping.BIPingable;
import javax.baja.driver.ping.BPingHealth;
import javax.baja.driver.ping.BPingMonitor;
import javax.baja.license.Feature;
import javax.baja.naming.BOrd;
import javax.baja.nre.annotations.Facet;
import javax.baja.nre.annotations.NiagaraAction;
import javax.baja.nre.annotations.NiagaraActions;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.space.BComponentSpace;
import javax.baja.status.BStatus;
import javax.baja.sys.Action;
import javax.baja.sys.BAbstractService;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIcon;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.IPropertyValidator;
import javax.baja.sys.LocalizableException;
import javax.baja.sys.LocalizableRuntimeException;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.sys.Validatable;
import javax.baja.util.BFormat;
import javax.baja.util.BIRestrictedComponent;
import javax.baja.util.BTypeSpec;
import javax.baja.util.CoalesceQueue;
import javax.baja.util.IFuture;
import javax.baja.util.Invocation;
import javax.baja.util.Lexicon;
import javax.baja.util.Queue;
import javax.baja.util.Worker;

/**
 * The service for the system database.
 *
 */
@NiagaraType
@NiagaraProperties
({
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
    name = "monitor",
    type = "driver:PingMonitor",
    defaultValue = "new BSystemDbPingMonitor()"
  ),
  @NiagaraProperty(
    name = "systemDatabaseTypeSelection",
    type = "baja:TypeSpec",
    defaultValue = "BTypeSpec.make(\"systemDb:InactiveSystemDb\")",
    facets =
      {
        @Facet(name = "BFacets.ALLOW_NULL", value = "BBoolean.FALSE"),
        @Facet(name = "\"showAbstract\"", value = "BBoolean.FALSE"),
        @Facet(name = "\"showInterface\"", value = "BBoolean.FALSE"),
        @Facet(name = "BFacets.TARGET_TYPE", value = "BString.make(\"systemDb:SystemDb\")")
      }
  ),
  @NiagaraProperty(
    name = "systemDatabase",
    type = "systemDb:SystemDb",
    defaultValue = "new BInactiveSystemDb()"
  )
})
@NiagaraActions
({
  @NiagaraAction(
    name = "ping",
    flags = 16
  ),
  @NiagaraAction
  (
    name = "ackAlarm",
    parameterType = "alarm:AlarmRecord",
    defaultValue = "new BAlarmRecord()",
    returnType = "baja:Boolean",
    flags = 4
  )
})
public final class BSystemDbService
  extends BAbstractService
  implements BIPingable, BIRestrictedComponent, IPropertyValidator
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  //region Property "health"

  /**
   * Slot for the {@code health} property.
   * @see #getHealth
   * @see #setHealth
   */
  public static final Property health = newProperty(65, new BPingHealth(),null);

  /**
   * Get the {@code health} property.
   * @see #health
   */
  public BPingHealth getHealth() { return (BPingHealth)get(health); }

  /**
   * Set the {@code health} property.
   * @see #health
   */
  public void setHealth(BPingHealth v) { set(health, v,null); }

  //endregion Property "health"

  //region Property "alarmSourceInfo"

  /**
   * Slot for the {@code alarmSourceInfo} property.
   * @see #getAlarmSourceInfo
   * @see #setAlarmSourceInfo
   */
  public static final Property alarmSourceInfo = newProperty(0, initAlarmSourceInfo(), null);

  /**
   * Get the {@code alarmSourceInfo} property.
   * @see #alarmSourceInfo
   */
  public BAlarmSourceInfo getAlarmSourceInfo() { return (BAlarmSourceInfo)get(alarmSourceInfo); }

  /**
   * Set the {@code alarmSourceInfo} property.
   * @see #alarmSourceInfo
   */
  public void setAlarmSourceInfo(BAlarmSourceInfo v) { set(alarmSourceInfo, v, null); }

  //endregion Property "alarmSourceInfo"

  //region Property "monitor"

  /**
   * Slot for the {@code monitor} property.
   * @see #getMonitor
   * @see #setMonitor
   */
  public static final Property monitor = newProperty(0, new BSystemDbPingMonitor(),null);

  /**
   * Get the {@code monitor} property.
   * @see #monitor
   */
  public BPingMonitor getMonitor() { return (BPingMonitor)get(monitor); }

  /**
   * Set the {@code monitor} property.
   * @see #monitor
   */
  public void setMonitor(BPingMonitor v) { set(monitor, v,null); }

  //endregion Property "monitor"

  //region Property "systemDatabaseTypeSelection"

  /**
   * Slot for the {@code systemDatabaseTypeSelection} property.
   * This is a selection between the valid implementations of system databases. It facilitates
   * selecting the implementation using the property sheet. The
   *{@link #systemDatabase} property is used to determine the actual implementation, but the
   *{@link #getSystemDatabase} and
   *{@link #setSystemDatabase} methods should be used. Whenever this property is changed, the
   *{@link #systemDatabase} property will be set to a new, blank, instance of the selected type.
   * @see #getSystemDatabaseTypeSelection
   * @see #setSystemDatabaseTypeSelection
   */
  public static final Property systemDatabaseTypeSelection = newProperty(0, BTypeSpec.make("systemDb:InactiveSystemDb"), BFacets.make(BFacets.make(BFacets.make(BFacets.make("allowNull", BBoolean.FALSE), BFacets.make("showAbstract", BBoolean.FALSE)), BFacets.make("showInterface", BBoolean.FALSE)), BFacets.make("targetType", BString.make("systemDb:SystemDb"))));

  /**
   * Get the {@code systemDatabaseTypeSelection} property.
   * This is a selection between the valid implementations of system databases. It facilitates
   * selecting the implementation using the property sheet. The
   *{@link #systemDatabase} property is used to determine the actual implementation, but the
   *{@link #getSystemDatabase} and
   *{@link #setSystemDatabase} methods should be used. Whenever this property is changed, the
   *{@link #systemDatabase} property will be set to a new, blank, instance of the selected type.
   * @see #systemDatabaseTypeSelection
   */
  public BTypeSpec getSystemDatabaseTypeSelection() { return (BTypeSpec)get(systemDatabaseTypeSelection); }

  /**
   * Set the {@code systemDatabaseTypeSelection} property.
   * This is a selection between the valid implementations of system databases. It facilitates
   * selecting the implementation using the property sheet. The
   *{@link #systemDatabase} property is used to determine the actual implementation, but the
   *{@link #getSystemDatabase} and
   *{@link #setSystemDatabase} methods should be used. Whenever this property is changed, the
   *{@link #systemDatabase} property will be set to a new, blank, instance of the selected type.
   * @see #systemDatabaseTypeSelection
   */
  public void setSystemDatabaseTypeSelection(BTypeSpec v) { set(systemDatabaseTypeSelection, v, null); }

  //endregion Property "systemDatabaseTypeSelection"

  //region Property "systemDatabase"

  /**
   * Slot for the {@code systemDatabase} property.
   * The chosen implementation of the system database
   * @see #getSystemDatabase
   * @see #setSystemDatabase
   */
  public static final Property systemDatabase = newProperty(0, new BInactiveSystemDb(),null);

  /**
   * Get the {@code systemDatabase} property.
   * The chosen implementation of the system database
   * @see #systemDatabase
   */
  public BSystemDb getSystemDatabase() { return (BSystemDb)get(systemDatabase); }

  /**
   * Set the {@code systemDatabase} property.
   * The chosen implementation of the system database
   * @see #systemDatabase
   */
  public void setSystemDatabase(BSystemDb v) { set(systemDatabase, v,null); }

  //endregion Property "systemDatabase"

  //region Action "ping"

  /**
   * Slot for the {@code ping} action.
   * @see #ping()
   */
  public static final Action ping = newAction(16, null);

  /**
   * Invoke the {@code ping} action.
   * @see #ping
   */
  public void ping() { invoke(ping, null, null); }

  //endregion Action "ping"

  //region Action "ackAlarm"

  /**
   * Slot for the {@code ackAlarm} action.
   * @see #ackAlarm(BAlarmRecord parameter)
   */
  public static final Action ackAlarm = newAction(4, new BAlarmRecord(), null);

  /**
   * Invoke the {@code ackAlarm} action.
   * @see #ackAlarm
   */
  public BBoolean ackAlarm(BAlarmRecord parameter) { return (BBoolean)invoke(ackAlarm, parameter, null); }

  //endregion Action "ackAlarm"

  //region Type

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BSystemDbService.class);

  //endregion Type

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  @Override
  public Type[] getServiceTypes()
  {
    return serviceTypes;
  }

  @Override
  public void serviceStarted()
    throws Exception
  {
    // The worker is created once and reused across restarts; a service in fatal fault never gets
    // one, so ping posts are dropped rather than queued.
    if(connectWorker == null && !isFatalFault())
    {
      connectWorker = new Worker(connectQueue);
      connectWorker.start("SystemDbService:ConnectWorker");
    }
    try
    {
      // Resolving the type spec here forces a missing module to surface at startup instead of
      // later when an instance is made.
      this.getSystemDatabaseTypeSelection().getResolvedType(); // throws exception if not resolvable
    }
    catch(Exception typeNotFound)
    {
      LOG.log(
        Level.SEVERE,
        "System Database Type Selection of '" + this.getSystemDatabaseTypeSelection() +
        "' cannot be resolved. Please check for an uninstalled module that contains this type. " +
        "Reverting selection to the InactiveSystemDb.",
        typeNotFound);

      // Falling back to the inactive type keeps the service startable when the saved selection
      // names a type that is no longer installed.
      this.setSystemDatabaseTypeSelection(BTypeSpec.make(BInactiveSystemDb.TYPE));
    }
    // Now sync up property.

    try
    {
      // The selection and the actual database can disagree after decoding; a new blank instance
      // replaces the database only when the types differ, so a matching configured database is
      // kept.
      if (!this.getSystemDatabaseTypeSelection().getResolvedType().equals(this.getSystemDatabase().getType()))
      {
        this.setSystemDatabase((BSystemDb)this.getSystemDatabaseTypeSelection().getInstance());
      }
      // The first ping runs inline on the start thread rather than through the connect queue, so
      // the database is started before startup continues.
      doPing();
      if (this.getSystemDatabase().getType().is(BInactiveSystemDb.TYPE) )
      {
        LOG.warning(INACTIVE_DB);
      }
    }
    catch (Exception e)
    {
      LOG.log(Level.SEVERE, START_FAIL, e);
      handleDbFailure(e, START_FAIL, true);
    }
  }

  @Override
  public void started()
  {
    // The search service is only told to refresh scopes when this service is added to an already
    // running station; during station boot it is skipped.
    if (Sys.isStationStarted() && !isFatalFault())
    {
      try
      {
        final BComponent searchService = BOrd.make("service:search:SearchService").get(this).asComponent();
        searchService.invoke(searchService.getAction("updateDefaultScopeInfo"), null);
      }
      catch (Exception e)
      {
        // Ignore this
      }
    }
  }

  @Override
  public void stationStarted()
  {
    if (isOperational())
    {
      // Unlicensed records are purged only after the whole station is up and only when the service
      // is operational.
      getSystemDatabase().purgeUnlicensedDatabaseRecords();
    }
  }

  @Override
  public void serviceStopped()
    throws Exception
  {
    if(connectWorker != null)
    {
      connectWorker.stop();
    }
    // A database in fatal fault was never started, so stopping it is skipped.
    if (!getSystemDatabase().isFatalFault())
    {
      getSystemDatabase().doStopDatabase();
    }
  }

  @Override
  protected void enabled()
  {
    if (!getSystemDatabase().isFatalFault())
    {
      try
      {
        getSystemDatabase().initializeDbServer();
        // Clearing the fault cause before the purge means a purge failure still leaves a fresh
        // fault message via handleDbFailure.
        setFaultCause("");
        getSystemDatabase().purgeUnlicensedDatabaseRecords();
      }
      catch (Exception e)
      {
        LOG.log(Level.WARNING, "Unable to enable system database", e);
        handleDbFailure(e, START_FAIL, false);
      }
    }
  }

  @Override
  protected void disabled()
  {
    if (!getSystemDatabase().isFatalFault())
    {
      try
      {
        getSystemDatabase().shutdownDbServer();
        setFaultCause("");
      }
      catch (Exception e)
      {
        LOG.log(Level.WARNING, "Unable to disable system database", e);
        handleDbFailure(e, STOP_FAIL, false);
      }
    }
  }

  @Override
  public IFuture post(Action action, BValue argument, Context cx)
  {
    // Ping posts go to the coalescing connect queue so repeated pings collapse into one pending
    // invocation and run on the worker thread instead of the caller's.
    if (action.equals(ping))
    {
      if (!this.isFatalFault())
      {
        connectQueue.enqueue(new Invocation(this, action, argument, cx));
      }
      // Returns null for ping whether or not it was queued; callers get no future to wait on.
      return null;
    }

    return super.post(action, argument, cx);
  }

  @Override
  public void changed(Property property, Context context)
  {
    if (property.equals(systemDatabaseTypeSelection))
    {
      BComponentSpace space = this.getComponentSpace();
      // Skipped while decoding, so loading a saved station does not stop or replace the database;
      // serviceStarted reconciles the two properties instead.
      if (context != Context.decoding)
      {
        // Proxy spaces on the client only mirror the station, so the swap must happen only in the
        // station's own space.
        if (!(space != null && space.isProxyComponentSpace()))
        {
          // Running state is captured before the swap, because it decides whether the new database
          // is pinged afterward.
          boolean isRunning = this.getSystemDatabase().isRunning();
          if (isRunning && !this.getSystemDatabase().isFatalFault())
          {
            try
            {
              this.getSystemDatabase().doStopDatabase();
            }
            catch (Exception e)
            {
              LOG.log(Level.SEVERE, "Error during shutdown of the system database server", e);
            }
          }
          BSystemDb newSystemDb = (BSystemDb)this.getSystemDatabaseTypeSelection().getInstance();
          // Leaving the inactive type, or replacing a running database that had fatally faulted,
          // clears the config fault that doPing sets for the inactive type.
          if ((this.getSystemDatabase().getType().is(BInactiveSystemDb.TYPE) &&
              !newSystemDb.getType().is(BInactiveSystemDb.TYPE)) ||
            (isRunning && this.getSystemDatabase().isFatalFault()))
          {
            this.configOk();
          }
          // The old database is stopped before being replaced so its server is not left running
          // without an owner.
          this.setSystemDatabase(newSystemDb);
          if (isRunning)
          {
            try
            {
              doPing();
              if (this.getSystemDatabase().getType().is(BInactiveSystemDb.TYPE))
              {
                LOG.warning(INACTIVE_DB);
              }
            }
            catch (Exception e)
            {
              LOG.log(Level.SEVERE, START_FAIL, e);
              handleDbFailure(e, START_FAIL, true);
            }
          }
        }
      }
    }
    super.changed(property, context);
  }

  @Override
  public IPropertyValidator getPropertyValidator(Property[] properties, Context context)
  {
    // Validation is only enforced while running; while stopped, the unresolvable-type fallback in
    // serviceStarted handles bad selections.
    if(this.isRunning())
    {
      return this;
    }
    else
    {
      return super.getPropertyValidator(properties, context);
    }
  }

  @Override
  public IPropertyValidator getPropertyValidator(Property property, Context context)
  {
    if(this.isRunning())
    {
      return this;
    }
    else
    {
      return super.getPropertyValidator(property, context);
    }
  }

  @Override
  public void validateSet(Validatable validatable, Context context)
  {
    if (isRunning())
    {
      try
      {
        // Only the selection property is checked; a type that cannot be resolved is rejected
        // before it is stored.
        BTypeSpec spec = (BTypeSpec)validatable.getProposedValue(systemDatabaseTypeSelection);
        spec.getResolvedType();
      }
      catch(Exception typeNotFound)
      {
        throw new LocalizableRuntimeException("systemDb", "systemDb.error.invalidSystemDbType");
      }
    }
  }

  @Override
  public void validateSet(BComplex instance, Property property, BValue newValue, Context context)
  {
    if (isRunning() && property.equals(systemDatabaseTypeSelection))
    {
      try
      {
        BTypeSpec spec = (BTypeSpec)newValue;
        spec.getResolvedType();
      }
      catch(Exception typeNotFound)
      {
        throw new LocalizableRuntimeException("systemDb", "systemDb.error.invalidSystemDbType");
      }
    }
  }

  private static BAlarmSourceInfo initAlarmSourceInfo()
  {
    final BAlarmSourceInfo asi = new BAlarmSourceInfo();
    asi.setSourceName(BFormat.make("%parent.displayName%"));
    asi.setToOffnormalText(BFormat.make("%lexicon(driver:pingFail)%"));
    asi.setToNormalText(BFormat.make("%lexicon(driver:pingSuccess)%"));
    return asi;
  }

////////////////////////////////////////////////////////////////
// Ping
////////////////////////////////////////////////////////////////

  /**
   * Callback when the pinging is successful.
   *
   */
  public void pingOk()
  {
    getHealth().pingOk();
    setFaultCause("");
  }

  /**
   * Callback when pinging fails.
   */
  public void pingFail(String cause)
  {
    getHealth().pingFail(cause);
    setFaultCause(cause);
  }

  public void doPing()
    throws Exception
  {
    // Only one ping runs at a time; a concurrent caller that finds the flag already false returns
    // at once without pinging.
    if (notPinging.compareAndSet(true, false))
    {
      try
      {
        if (getSystemDatabase().getType().is(BInactiveSystemDb.TYPE))
        {
          // The inactive type sets a config fault, which makes isFault true, so the checks below
          // return before any start attempt.
          configFail(INACTIVE_DB);
        }
        if (getSystemDatabase().isFatalFault() || isFault() || isDisabled())
        {
          // Fatal fault is taken as the license case; an existing fault keeps its own cause, and
          // disabled is reported only when no other fault is set.
          if (isFatalFault())
          {
            this.setFaultCause(UNLICENSED);
          }
          else if (!isFault() && isDisabled())
          {
            this.setFaultCause(DISABLED);
          }
          return; // Do not attempt to start when already in fault state of any variety.
        }
        try
        {
          getSystemDatabase().doStartDatabase();
        }
        catch (Exception e)
        {
          LOG.log(Level.SEVERE, START_FAIL, e);
          handleDbFailure(e, START_FAIL, true);
          return;
        }
        // The connection is closed by try-with-resources; it is only opened to prove the database
        // is reachable.
        try (SystemDbConnection connection = getSystemDatabase().makeConnection(null))
        {
          if (connection != null)
          {
            // Ping OK!
            pingOk();
          }
          else
          {
            // Ping failure!
            setFaultCause(NO_CONNECTION);
            // pingFail sets the fault cause too, so the line above repeats it.
            pingFail(NO_CONNECTION);
          }
        }
        catch (Exception e)
        {
          LOG.log(Level.WARNING, PING_FAIL, e);
          handleDbFailure(e, PING_FAIL, true);
        }
      }
      finally
      {
        // Reset in finally so an exception or early return cannot leave pinging locked out for
        // good.
        this.notPinging.set(true);
      }
    }
  }

  @Override
  public void updateStatus()
  {
    super.updateStatus();

    setStatus(getStatus());
  }

  @Override
  public void setStatus(BStatus v)
  {
    final BComponentSpace space = getComponentSpace();
    // DOWN is merged from ping health only in a plain component space; proxy or other spaces take
    // the status as given.
    if (space != null && space.getType().equals(BComponentSpace.TYPE))
    {
      int oldStatus = getStatus().getBits();
      int newStatus = v.getBits();
      
      if (getHealth().getDown())
      {
        // Example: bits OK with health down become OK|DOWN; with health up, DOWN is cleared even
        // if the caller set it.
        newStatus |= BStatus.DOWN;
      }
      else
      {
        newStatus &= ~BStatus.DOWN;
      }
      
      // Only a real change is written, so updateStatus calling setStatus(getStatus()) does not
      // fire needless events.
      if (oldStatus != newStatus)
      {
        super.setStatus(BStatus.make(newStatus));
      }
      
      return;
    }
      
    super.setStatus(v);
  }

  public BBoolean doAckAlarm(BAlarmRecord ackRequest)
  {
    return getHealth().doAckAlarm(ackRequest);
  }

  @Override
  public final void checkParentForRestrictedComponent(BComponent parent,
    Context cx)
  {
    BIRestrictedComponent.checkParentForRestrictedComponent(parent, this);
  }

////////////////////////////////////////////////////////////////
// Security
////////////////////////////////////////////////////////////////

  @Override
  public Feature getLicenseFeature()
  {
    return Sys.getLicenseManager().getFeature("tridium", "systemDb");
  }

////////////////////////////////////////////////////////////////
// Alarms
////////////////////////////////////////////////////////////////

  @Override
  public final Object fw(int x, Object a, Object b, Object c, Object d)
  {
    // Framework request for this component's alarm support
    if (x == 502)
    {
      return alarmSupport;
    }
    return super.fw(x, a, b, c, d);
  }

  @Override
  public BIcon getIcon()
  {
    return icon;
  }

  private static final BIcon icon = BIcon.std("planet.png");

  void handleDbFailure(Exception e, String message, boolean pingFailed)
  {
    // A localizable cause is unwrapped so its message, already meant for users, is shown rather
    // than the wrapper's.
    final Throwable t = (e.getCause() != null &&
      (e.getCause() instanceof LocalizableRuntimeException
        || e.getCause() instanceof LocalizableException))
      ? e.getCause() : e;
    final String msg;
    // Localizable messages stand alone; other errors get the given prefix, e.g. "Start failed :
    // timeout".
    if(t instanceof LocalizableRuntimeException
      || t instanceof LocalizableException
      || message == null || message.isEmpty())
    {
      // Falls back to toString when an exception has no message, so the fault cause is never null.
      msg = t.getMessage() == null ? t.toString() : t.getMessage();
    }
    else
    {
      msg = message + " : " + (t.getMessage() == null ? t.toString() : t.getMessage());
    }

    setFaultCause(msg);
    if (pingFailed)
    {
      pingFail(msg);
    }
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  private static final Lexicon LEXICON = Lexicon.make(BSystemDbService.class);
  private static final String DISABLED = LEXICON.get("systemDb.error.disabled");
  private static final String UNLICENSED = LEXICON.get("systemDb.error.unlicensed");
  static final String START_FAIL = LEXICON.get("systemDb.error.startFail");
  private static final String PING_FAIL = LEXICON.get("systemDb.error.pingFail");
  static final String STOP_FAIL = LEXICON.get("systemDb.error.stopFail");
  private static final String INACTIVE_DB = LEXICON.get("systemDb.error.inactiveSystemDb");
  private static final String NO_CONNECTION = LEXICON.get("systemDb.error.noConnection");

  // The service registers under its own type only.
  private static final Type[] serviceTypes = { TYPE };

  private static final Logger LOG = BSystemDb.LOGGER;

  // Mutex to ensure only one ping happens at a time...
  private final AtomicBoolean notPinging = new AtomicBoolean(true);
  private final AlarmSupport alarmSupport = new AlarmSupport(this, "");
  final Queue connectQueue = new CoalesceQueue();
  private Worker connectWorker;
}
