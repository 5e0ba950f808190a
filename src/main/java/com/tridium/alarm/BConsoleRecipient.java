package com.tridium.alarm;

import com.tridium.bql.util.BDynamicTimeRange;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.function.BiConsumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.alarm.BAlarmRecipient;
import javax.baja.alarm.BAlarmRecord;
import javax.baja.alarm.BAlarmService;
import javax.baja.alarm.BAlarmSource;
import javax.baja.alarm.BAlarmTransitionBits;
import javax.baja.collection.BITable;
import javax.baja.naming.BOrd;
import javax.baja.nre.annotations.Facet;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.spy.SpyWriter;
import javax.baja.status.BStatus;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIcon;
import javax.baja.sys.BString;
import javax.baja.sys.Context;
import javax.baja.sys.Cursor;
import javax.baja.sys.NotRunningException;
import javax.baja.sys.Property;
import javax.baja.sys.ServiceNotFoundException;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.user.BUser;
import javax.baja.user.BUserService;

/**
 * This class represents the recipient functionality associated with a Niagara console.
 * A console is a displayable entity where an operator can receive and manage alarms.
 * A recipient is the way in which parts of the Niagara architecture can subscribe for receipt
 * of alarm notifications.
 *
 */
@NiagaraType
@NiagaraProperties({

  @NiagaraProperty(
    name = "status",
    type = "baja:Status",
    defaultValue = "BStatus.ok",
    flags = 75
  ),
  @NiagaraProperty(
    name = "faultCause",
    type = "baja:String",
    defaultValue = "BString.DEFAULT",
    flags = 67
  ),
  @NiagaraProperty(
    name = "transitions",
    type = "alarm:AlarmTransitionBits",
    defaultValue = "BAlarmTransitionBits.ALL",
    facets = {@Facet(name = "\"showNormal\"", value = "BBoolean.FALSE")},
    override = true
  ),
  @NiagaraProperty(
    name = "routeAcks",
    type = "baja:Boolean",
    defaultValue = "BBoolean.TRUE",
    flags = 1,
    override = true
  ),
  @NiagaraProperty(
    name = "defaultTimeRange",
    type = "bql:DynamicTimeRange",
    defaultValue = "BDynamicTimeRange.DEFAULT"
  )

})
public class BConsoleRecipient extends BAlarmRecipient
{
///////////////////////////////////////////////////////////////////////////
// Properties
///////////////////////////////////////////////////////////////////////////

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  ////////////////////////////////////////////////////////////////
  // Property "status"
  ////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code status} property.
   * @see #getStatus
   * @see #setStatus
   */
  public static final Property status = newProperty(75, BStatus.ok, null);
  
  /**
   * Get the {@code status} property.
   * @see #status
   */
  public BStatus getStatus() { return (BStatus)get(status); }
  
  /**
   * Set the {@code status} property.
   * @see #status
   */
  public void setStatus(BStatus v) { set(status, v, null); }

  ////////////////////////////////////////////////////////////////
  // Property "faultCause"
  ////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code faultCause} property.
   * @see #getFaultCause
   * @see #setFaultCause
   */
  public static final Property faultCause = newProperty(67, BString.DEFAULT, null);
  
  /**
   * Get the {@code faultCause} property.
   * @see #faultCause
   */
  public String getFaultCause() { return getString(faultCause); }
  
  /**
   * Set the {@code faultCause} property.
   * @see #faultCause
   */
  public void setFaultCause(String v) { setString(faultCause, v, null); }

  ////////////////////////////////////////////////////////////////
  // Property "transitions"
  ////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code transitions} property.
   * @see BAlarmRecipient#getTransitions
   */
  public static final Property transitions = newProperty(0, 
    BAlarmTransitionBits.ALL, 
    BFacets.make("showNormal", BBoolean.FALSE));

  ////////////////////////////////////////////////////////////////
  // Property "routeAcks"
  ////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code routeAcks} property.
   * @see BAlarmRecipient#getRouteAcks
   */
  public static final Property routeAcks = newProperty(1, BBoolean.TRUE.getBoolean(), null);

  ////////////////////////////////////////////////////////////////
  // Property "defaultTimeRange"
  ////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code defaultTimeRange} property.
   * @see #getDefaultTimeRange
   * @see #setDefaultTimeRange
   */
  public static final Property defaultTimeRange = newProperty(0, BDynamicTimeRange.DEFAULT, null);
  
  /**
   * Get the {@code defaultTimeRange} property.
   * @see #defaultTimeRange
   */
  public BDynamicTimeRange getDefaultTimeRange() { return (BDynamicTimeRange)get(defaultTimeRange); }
  
  /**
   * Set the {@code defaultTimeRange} property.
   * @see #defaultTimeRange
   */
  public void setDefaultTimeRange(BDynamicTimeRange v) { set(defaultTimeRange, v, null); }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BConsoleRecipient.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  //region Default Constructor
  
  /**
   * Default constructor.
   */
  public BConsoleRecipient()
  {
    super();
  }

  //endregion Default Constructor

///////////////////////////////////////////////////////////////////////////
// Baja Runtime
///////////////////////////////////////////////////////////////////////////

  @Override
  public final Object fw(int i, Object oparam1, Object oparam2, Object oparam3, Object oparam4)
  {
    // 11 is the framework "started" callback
    if (i == 11)
    {
      try
      {
        // The handler set is created before the alarm service lookup. A missing service therefore
        // still leaves handlers registrable, and only the console limit check is skipped.
        fwStarted();
      }
      catch (ServiceNotFoundException exc)
      {
        // if the AlarmService doesn't exist skip
      }
    }

    // The superclass always receives the callback, including the started one handled above.
    return super.fw(i,oparam1,oparam2,oparam3,oparam4);
  }

///////////////////////////////////////////////////////////////////////////
// Run
///////////////////////////////////////////////////////////////////////////

  /**
   * Run time initialization.
   *
   * @throws ServiceNotFoundException if the AlarmService doesn't exist
   */
  private void fwStarted()
  {
    // setup the alarm handler list
    alarmHandlers = new CopyOnWriteArraySet<>();

    // Make sure alarm console limit doesn't exceed max
    BAlarmService service = (BAlarmService)Sys.getService(BAlarmService.TYPE);
    // A non-null result is taken as the fault text; null means the limit is not exceeded.
    String consoleLimitFault = (String) service.fw(501, "console.limit", null, null, null);
    if (consoleLimitFault != null)
    {
      // fatalFault is never cleared in this class, so updateStatus keeps the fault bit on for this
      // instance even after the service is no longer in fault.
      fatalFault = true;
      setFaultCause(consoleLimitFault);
      updateStatus(service);
    }
  }

  /**
   * Update the status slot based on the recipient instability or an
   * alarm service console fault. If the recipient running and the
   * service is not fault make sure the newStatus doesn't have the
   * fault bit set. If the new status has changed then update this
   * status slot.
   *
   * @param service alarm service for checking service fault status.
   */
  public final void updateStatus(BAlarmService service)
  {
    // Starting from the current bits keeps every bit other than fault, such as disabled, as it
    // was.
    int newStatus = getStatus().getBits();
    if (!fatalFault && !service.isFault())
    {
      newStatus &= ~BStatus.FAULT;
    }
    else
    {
      newStatus |= BStatus.FAULT;
    }

    // The comparison is against the last value this method wrote, not the slot. oldStatus starts
    // at 0, so a computed status with no bits set writes nothing on the first call.
    if (oldStatus == newStatus)
    {
      return;
    }

    setStatus(BStatus.make(newStatus));
    oldStatus = newStatus;
  }

  /**
   * Returns true if the {@code ConsoleRecipient} is operational.
   *
   * @return true if not disabled and no fault
   */
  public final boolean isOperational()
  {
    BStatus status = getStatus();
    // A fault set by updateStatus, whether from the console limit or the service, makes every
    // query and registration method below throw.
    return !status.isDisabled() && !status.isFault();
  }

  /**
   * Passes the alarm to every registered handler.
   *
   * @param alarmRecord The alarm record.
   * @throws NotRunningException if the console recipient is not running or in a fault condition.
   */
  @Override
  public void handleAlarm(BAlarmRecord alarmRecord)
  {
    // A null handler set means the started callback has not run yet, so dispatching is refused as
    // well.
    if (!isOperational() || alarmHandlers == null)
    {
      throw new NotRunningException(String.format("The ConsoleRecipient: %s is not operational", getName()));
    }

    if (logger.isLoggable(Level.FINE))
    {
      logger.fine("BConsoleRecipient.handleAlarm: " + alarmRecord.getSourceState());
    }

    //
    // Invoke each handler on this alarm
    //
    for (final BiConsumer<BConsoleRecipient, BAlarmRecord> handler: alarmHandlers)
    {
      try
      {
        // CopyOnWriteArraySet iterates a snapshot, so a handler may register or unregister during
        // dispatch without affecting this loop or causing a concurrent modification failure.
        handler.accept(this, alarmRecord);
      }
      catch (Exception e)
      {
        // swallow so the remaining handlers still get the alarm
        if (logger.isLoggable(Level.FINE))
        {
          // Handler failures are visible only at FINE level; at other levels they vanish silently.
          logger.log(Level.FINE, "Handling alarm from console recipient", e);
        }
      }
    }
  }

  /**
   * Register a consumer to handle this {@code ConsoleRecipient}'s alarms.
   * Register for notifications of alarms. When an alarm is sent to this {@code ConsoleRecipient},
   * the specified consumer is notified to handle the alarm.
   *
   * @param listener the specified consumer used to handle the console recipient's alarms
   * @throws NotRunningException if the console recipient is not running or in a fault condition.
   */
  public void registerAlarmHandler(BiConsumer<BConsoleRecipient, BAlarmRecord> listener)
  {
    if (!isOperational() || alarmHandlers == null)
    {
      throw new NotRunningException(String.format("The ConsoleRecipient: %s is not operational", getName()));
    }

    // Set semantics: registering the same listener instance twice keeps one entry and it is called
    // once per alarm.
    alarmHandlers.add(listener);
  }

  /**
   * Unregister a consumer.
   * This console recipient will no longer be notified to handle alarms via the specified consumer.
   *
   * @param listener the specified consumer to no longer to be notified to handle alarms.
   */
  public void unregisterAlarmHandler(BiConsumer<BConsoleRecipient, BAlarmRecord> listener)
  {
    // Unregistering is allowed in any status and does nothing before the started callback.
    if (alarmHandlers != null)
    {
      alarmHandlers.remove(listener);
    }
  }

  /**
   * Unregister all the alarm handlers. All alarm consumers will no longer be notified to handle alarms.
   */
  public void unregisterAllAlarmHandlers()
  {
    if (alarmHandlers != null)
    {
      alarmHandlers.clear();
    }
  }

///////////////////////////////////////////////////////////////////////////
// Open Alarms
///////////////////////////////////////////////////////////////////////////

  /**
   * Returns the cursor of {@code BAlarmSource} for alarms.
   * Explicitly required to query open alarms with the given {@link Context}.
   *
   * @param cx The {@link Context}.
   * @return cursor open alarms.
   */
  public Cursor<BAlarmSource> getOpenAlarmSources(final Context cx)
  {
    if (!isOperational())
    {
      throw new NotRunningException(String.format("The ConsoleRecipient: %s is not operational", getName()));
    }
    return new AlarmsToSourcesCursor(getOpenAlarms(cx));
  }

  /**
   * Returns the table of all open {@code BAlarmRecords} at the current
   * time based on {@link #getInitialAlarmQuery(Context)}.
   *
   * @param cx the context
   * @return the table of open alarms
   */
  public Cursor<BAlarmRecord> getOpenAlarms(final Context cx)
  {
    if (!isOperational())
    {
      throw new NotRunningException(String.format("The ConsoleRecipient: %s is not operational", getName()));
    }

    // The query includes escalated subscriptions and the permissions of the context's user, or of
    // admin.
    String query = getInitialAlarmQuery(cx);
    // The double cast is unchecked; it relies on the resolved ORD being a table of alarm records.
    // The ORD is resolved relative to this component.
    BITable<BAlarmRecord> table = (BITable<BAlarmRecord>) (Object) BOrd.make(query)
      .resolve(this)
      .get();
    return table.cursor();
  }

  /**
   * Returns the initial alarm query for the user of the context, or for the
   * admin user if the context has no user.
   *
   * @param cx the context
   * @return the initial alarm query
   */
  public String getInitialAlarmQuery(final Context cx)
  {
    if (!isOperational())
    {
      throw new NotRunningException(String.format("The ConsoleRecipient: %s is not operational", getName()));
    }

    BUser user = null;
    if (cx != null)
    {
      user = cx.getUser();
    }
    // A null context or a context without a user falls back to the admin user. A permission check
    // still runs, but with admin's permissions.
    if (user == null)
    {
      BUserService userService = (BUserService) Sys.getService(BUserService.TYPE);
      user = userService.getAdmin();
    }
    // This always passes a non-null user when the user service provides an admin, unlike a direct
    // null call below.
    return getInitialAlarmQuery(user);
  }

  /**
   * Returns the initial alarm query.
   *
   * @param user the user whose permissions are checked, or null for no check
   * @return the initial alarm query
   */
  public String getInitialAlarmQuery(final BUser user)
  {
    if (!isOperational())
    {
      throw new NotRunningException(String.format("The ConsoleRecipient: %s is not operational", getName()));
    }

    // A null user here disables the permission check. The alarm service is looked up on every call
    // and a new AlarmUtil is made each time.
    return AlarmUtil.make((BAlarmService)Sys.getService(BAlarmService.TYPE)).getInitialAlarmQuery(this, user, true);
  }

  /**
   * Return the console recipient icon.
   */
  @Override
  public BIcon getIcon()
  {
    return icon;
  }

  @Override
  public void spy(SpyWriter out) throws Exception
  {
    out.startTable(true);
    out.write("<tr>");
    out.thTitle("Registered Alarm Handlers");
    out.write("</tr>");
    if (alarmHandlers != null)
    {
      for (final BiConsumer<BConsoleRecipient, BAlarmRecord> handlers : alarmHandlers)
      {
        // Handlers are listed by toString only; before the started callback the table is empty.
        out.tr(handlers.toString());
      }
    }
    out.endTable();

    super.spy(out);
  }

///////////////////////////////////////////////////////////////////////////
// Constants
///////////////////////////////////////////////////////////////////////////

  private static final BIcon icon = BIcon.make(BIcon.std("computer.png"), BIcon.std("badges/alarm.png"));
  // Public and shared under the "alarm" logger name, so its level applies to every user of that
  // logger.
  public static final Logger logger = Logger.getLogger("alarm");

///////////////////////////////////////////////////////////////////////////
// Attributes
///////////////////////////////////////////////////////////////////////////

  private int oldStatus = 0;
  // Set only in fwStarted when the console limit check reports a fault.
  private boolean fatalFault;
  // Null until the started callback runs; every access checks for null.
  private Set<BiConsumer<BConsoleRecipient, BAlarmRecord>> alarmHandlers;
}
