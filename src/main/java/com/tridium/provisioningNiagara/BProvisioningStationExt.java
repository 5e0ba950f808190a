package com.tridium.provisioningNiagara;

import com.tridium.nd.BNiagaraNetwork;
import com.tridium.nd.BNiagaraStation;
import com.tridium.platform.daemon.BDaemonSession;

import java.net.ConnectException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.baja.driver.BDeviceExt;
import javax.baja.nre.annotations.NiagaraAction;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraSlots;
import javax.baja.nre.annotations.NiagaraTopic;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.platform.ICancelHint;
import javax.baja.registry.TypeInfo;
import javax.baja.security.AuthenticationException;
import javax.baja.status.BIStatus;
import javax.baja.status.BStatus;
import javax.baja.sys.Action;
import javax.baja.sys.BComponent;
import javax.baja.sys.BComponentEvent;
import javax.baja.sys.BIMixIn;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.ServiceNotFoundException;
import javax.baja.sys.Subscriber;
import javax.baja.sys.Sys;
import javax.baja.sys.Topic;
import javax.baja.sys.Type;
import javax.baja.util.IFuture;
import javax.baja.util.Invocation;

/**
 * This is the base class for station extensions in the
 * provisioning-niagara module.
 * <p>
 * This class provides three primary features:
 * <ol>
 * <li>Reflects the status and faults of the containing NiagaraStation, its
 * platform connection and the niagara provisioning network ext in its own
 * status.
 * <li>Supports asynchronous actions that can be canceled, and lets a caller
 * wait synchronously for such an action to complete with invokeSync.
 * <li>Looks up the PlatformConnection mixin on the station.
 * </ol>
 *
 */
@NiagaraType
@NiagaraSlots(
  ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////
  // Properties
  ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////
  properties =
    {
      @NiagaraProperty(
        name = "enabled",
        type = "boolean",
        defaultValue = "true"
      ),
      @NiagaraProperty(
        name = "status",
        type = "baja:Status",
        defaultValue = "BStatus.ok",
        flags = 3
      ),
      @NiagaraProperty(
        name = "faultCause",
        type = "String",
        defaultValue = "",
        flags = 3
      )
    },

  ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////
  // Actions
  ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////
  actions =
    {
      @NiagaraAction(
        name = "cancelAsyncAction",
        flags = 20,
        parameterType = "baja:String",
        defaultValue = "BString.DEFAULT"
      ),
      @NiagaraAction(
        name = "makeInvokeId",
        flags = 4,
        returnType = "baja:String",
        parameterType = "baja:String",
        defaultValue = "BString.DEFAULT"
      )
    },

  ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////
  // Topics
  ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////
  topics =
    {
      @NiagaraTopic(
        name = "asyncActionComplete",
        flags = 4,
        eventType = "provisioningNiagara:AsyncActionEvent"
      )
    }
)
public abstract class BProvisioningStationExt
  extends BDeviceExt
  implements BIMixIn, BIStatus
{
/*+ ------------------------------------------------------------
    BEGIN BUILD-TIME CODE - DO NOT MODIFY THIS COMMENT
  ------------------------------------------------------------
 */

  ////////////////////////////////////////////////////////////////
  // NiagaraSlots
  ////////////////////////////////////////////////////////////////

  /**
   * Slot for the <code>enabled</code> property.
   *
   * @see BProvisioningStationExt#getEnabled
   * @see BProvisioningStationExt#setEnabled
   */
  public static final Property enabled = newProperty(0, true, null);

  /**
   * Get the <code>enabled</code> property.
   *
   * @see BProvisioningStationExt#enabled
   */
  @Override
  public boolean getEnabled() { return getBoolean(enabled); }

  /**
   * Set the <code>enabled</code> property.
   *
   * @see BProvisioningStationExt#enabled
   */
  @Override
  public void setEnabled(boolean v) { setBoolean(enabled, v, null); }

  /**
   * Slot for the <code>status</code> property.
   *
   * @see BProvisioningStationExt#getStatus
   * @see BProvisioningStationExt#setStatus
   */
  public static final Property status = newProperty(3, BStatus.ok, null);

  /**
   * Get the <code>status</code> property.
   *
   * @see BProvisioningStationExt#status
   */
  public BStatus getStatus() { return (BStatus)get(status); }

  /**
   * Set the <code>status</code> property.
   *
   * @see BProvisioningStationExt#status
   */
  public void setStatus(BStatus v) { set(status, v, null); }

  /**
   * Slot for the <code>faultCause</code> property.
   *
   * @see BProvisioningStationExt#getFaultCause
   * @see BProvisioningStationExt#setFaultCause
   */
  public static final Property faultCause = newProperty(3, "", null);

  /**
   * Get the <code>faultCause</code> property.
   *
   * @see BProvisioningStationExt#faultCause
   */
  public String getFaultCause() { return getString(faultCause); }

  /**
   * Set the <code>faultCause</code> property.
   *
   * @see BProvisioningStationExt#faultCause
   */
  public void setFaultCause(String v) { setString(faultCause, v, null); }

  ////////////////////////////////////////////////////////////////
  // NiagaraActions
  ////////////////////////////////////////////////////////////////

  /**
   * Slot for the <code>cancelAsyncAction</code> action.
   *
   * @see BProvisioningStationExt#cancelAsyncAction(BString parameter)
   */
  public static final Action cancelAsyncAction =
    newAction(20,
      BString.DEFAULT, null);

  /**
   * Invoke the <code>cancelAsyncAction</code> action.
   *
   * @see BProvisioningStationExt#cancelAsyncAction
   */
  public void cancelAsyncAction(BString parameter)
    { invoke(cancelAsyncAction, parameter, null); }

  /**
   * Slot for the <code>makeInvokeId</code> action.
   *
   * @see BProvisioningStationExt#makeInvokeId(BString parameter)
   */
  public static final Action makeInvokeId =
    newAction(4,
      BString.DEFAULT, null);

  /**
   * Invoke the <code>makeInvokeId</code> action.
   *
   * @see BProvisioningStationExt#makeInvokeId
   */
  public BString makeInvokeId(BString parameter)
    { return (BString)invoke(makeInvokeId, parameter, null); }

  ////////////////////////////////////////////////////////////////
  // NiagaraTopics
  ////////////////////////////////////////////////////////////////

  /**
   * Slot for the <code>asyncActionComplete</code> topic.
   *
   * @see BProvisioningStationExt#fireAsyncActionComplete
   */
  public static final Topic asyncActionComplete = newTopic(4, null);

  /**
   * Fire an event for the <code>asyncActionComplete</code> topic.
   *
   * @see BProvisioningStationExt#asyncActionComplete
   */
  public void fireAsyncActionComplete(BAsyncActionEvent event)
    { fire(asyncActionComplete, event, null); }

/*+ ------------------------------------------------------------
    END BUILD-TIME CODE - DO NOT MODIFY THIS COMMENT
  ------------------------------------------------------------
 */

//////////////////////////////////////////////////////////////////////////
// Definitions
//////////////////////////////////////////////////////////////////////////

  /**
   * Return the ext's type.
   */
  public Type getType() { return TYPE; }

  /**
   * Type.
   */
  public static final Type TYPE = Sys.loadType(BProvisioningStationExt.class);

  ///////////////////////////////////////////////////////////
  // Fields
  ///////////////////////////////////////////////////////////

  static final int                 FATAL_FAULT   = 1;       // flag bit: fatal fault

  public static final String NOTIFY_ACTION_COMPLETE = "notifyActionComplete";

//////////////////////////////////////////////////////////////////////////
// Utils
//////////////////////////////////////////////////////////////////////////

  /**
   * Return true if status.down is true.
   */
  public final boolean isDown() { return getStatus().isDown(); }
  
  /**
   * Return true if status.disabled is true.
   */
  public final boolean isDisabled() { return getStatus().isDisabled(); }

  /**
   * Return true if status.fault is true.
   */
  public final boolean isFault() { return getStatus().isFault(); }

  /** Return if the ext is down, disabled, or in fault. */
  public boolean isUnoperational() { return isDown() || isDisabled() || isFault(); }
  
  /** 
   * Returns true if the station extension should propagate the remote
   * device down status to its own down bit.
   * 
   * The default implementation returns false.
   */
  protected boolean propagateDeviceDownStatus() {
    return false;
  }

  /**
   * Returns true if the station extension should propagate the platform
   * connection status to its own fault and down bits.
   *
   * The default implementation returns true.
   */
  protected boolean propagatePlatformConnectionStatus()
  {
    return true;
  }

  /**
   * Update status to match station and network.
   */
  public void updateStatus()
  {
    // The status starts from the current bits, so bits other than disabled, down and fault are
    // carried through unchanged.
    int newStatus = getStatus().getBits();

    BNiagaraStation station = getNiagaraStation();

    if (station == null)
    {
      // A missing station sets the fatal flag, which is never cleared in this class, so the fault
      // stays until the ext is restarted or replaced.
      fatalFault(true);
      setFaultCause("Not under NiagaraStation");
    }

    // With no station the device status counts as ok, so only the fatal flag above marks the
    // fault.
    BStatus device = (station == null) ? BStatus.ok : station.getStatus();

    BProvisioningNiagaraNetworkExt nwExt = null;
    // A missing network ext is not an error here. It leaves nwExt null, which sets both the
    // disabled and fault bits below.
    try { nwExt = (BProvisioningNiagaraNetworkExt)Sys.getService(BProvisioningNiagaraNetworkExt.TYPE); }
    catch(ServiceNotFoundException e) {}

    BStatus conn = BStatus.ok;
    BPlatformConnection platConn = null;
    if (station != null)
    {
      platConn = (BPlatformConnection)station.getMixIn(BPlatformConnection.TYPE);
      if (platConn == null)
      {
        // A station without the platform connection mix-in counts as a connection fault, though
        // not as down.
        conn = BStatus.fault;
      }
      else
      {
        conn = platConn.getStatus();
      }
    }

    // disabled is true if this ext is disabled, the device is disabled,
    // or the provisioning network ext is missing or disabled
    if (getEnabled() && !device.isDisabled() && nwExt != null && !nwExt.isDisabled())
      newStatus &= ~BStatus.DISABLED;
    else
      newStatus |= BStatus.DISABLED;

    // down is true if either device is down or the platform connection is down
    if ((propagateDeviceDownStatus() && device.isDown()) || (propagatePlatformConnectionStatus() && conn.isDown()))
      newStatus |= BStatus.DOWN;
    else
      newStatus &= ~BStatus.DOWN;

    // fault is true if
    //   - the ext is in fatal fault
    //   - or the provisioning network ext is missing
    //   - or device is fault
    //   - or the platform connection is missing or in fault
    if (fatalFault())
    {
      // The fatal fault branch keeps the faultCause already set by checkFatalFault or by the
      // missing-station case above.
      newStatus |= BStatus.FAULT;
    }
    else if (nwExt == null)
    {
      newStatus |= BStatus.FAULT;
      setFaultCause("No niagara provisioning network ext");
    }
    else if (device.isFault())
    {
      newStatus |= BStatus.FAULT;
      // Reaching this branch means the device status came from a non-null station, so
      // getNiagaraStation() is not null here.
      setFaultCause("Device fault: " + getNiagaraStation().getFaultCause());
    }
    else if (propagatePlatformConnectionStatus() && conn.isFault())
    {
      newStatus |= BStatus.FAULT;
      if (platConn == null)
      {
        setFaultCause("No platform connection mix-in");
      }
      else
      {
        setFaultCause("Platform connection fault: " + platConn.getFaultCause());
      }
    }
    else
    {
      // The fault bit is cleared only when no other fault condition applies. faultCause is emptied
      // with it so the two stay consistent.
      newStatus &= ~BStatus.FAULT;
      setFaultCause("");
    }

    // if nothing changed just return
    if (oldStatus == newStatus) return;

    // store away
    setStatus(BStatus.make(newStatus));
    // oldStatus starts at -1, which no real bit set equals, so the first call after creation
    // always writes the status.
    oldStatus = newStatus;
  }
  // This mirrors the last written bits. Writes to status made elsewhere are not seen here, so
  // updateStatus can skip a needed write.
  private int oldStatus = -1;

  /**
   * Return if the ext is in fatal fault.
   */
  public final boolean isFatalFault()
  {
    return fatalFault();
  }

  /**
   * Check if there is fatal fault.  A fatal fault occurs if the
   * provisioning network ext is missing or in fatal fault, or if
   * we aren't under a NiagaraStation and NiagaraNetwork that are
   * free of fatal faults.
   */
  private void checkFatalFault()
  {
    // Once the fatal flag is set it stays set. Returning here keeps the first recorded faultCause.
    if (fatalFault()) return;

    BProvisioningNiagaraNetworkExt nwExt = null;
    try
    { nwExt = (BProvisioningNiagaraNetworkExt)Sys.getService(BProvisioningNiagaraNetworkExt.TYPE); }
    catch(ServiceNotFoundException snfe)
    {
      // Checks run in order and stop at the first failure, so faultCause names only the first
      // problem found.
      fatalFault(true);
      setFaultCause("No niagara provisioning network ext");
      return;
    }

    if (nwExt.isFatalFault())
    {
      fatalFault(true);
      setFaultCause("Provisioning niagara network ext fault: " + nwExt.getFaultCause());
      return;
    }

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
      return;
    }

    // Reached only when every check passed, so any stale cause is cleared.
    setFaultCause("");
  }

  ///////////////////////////////////////////////////////////
  // Parent
  ///////////////////////////////////////////////////////////

    @Override
    public boolean isParentLegal(BComponent parent) {
    return (parent instanceof BNiagaraStation);
  }

//////////////////////////////////////////////////////////////////////////
// Lifecycle
//////////////////////////////////////////////////////////////////////////

  /** Override started. */
  @Override 
  public void started() throws Exception
  {
    // The fatal fault check must run first, because updateStatus reads the fatal flag to decide
    // the fault bit.
    checkFatalFault();
    updateStatus();
  }

  @Override public void changed(Property property, Context context)
  {
    // Changes while the ext is not running are ignored, since started() recomputes the status
    // anyway.
    if (!isRunning()) return;

    if (property == enabled)
    {
      updateStatus();
    }
    
  }
  
  ////////////////////////////////////////////////////////////////
  // Async Action Scheduler
  ////////////////////////////////////////////////////////////////
  
  /**
   * Invoke an action asynchronously, but return the result
   * synchronously.  If the caller's thread uses the cancel hint
   * and it is cancelled, then this method will invoke cancelAsyncAction
   * and throw a CanceledException.
   */
  public BValue invokeSync(Action action, ICancelHint cancel, Context cx)
  {
  
    // Only actions declared on this ext's type or a subtype may be waited on, because the
    // completion event is fired on this component.
    if (!action.getDeclaringType().is(getType()))
      throw new IllegalArgumentException(action.getName()+" is not an action for "+getType());
    
    // The action must carry the notifyActionComplete facet set to true. Without it nothing fires
    // asyncActionComplete for the invoke id, and the wait loop below would never end.
    if (!action.getFacets().getb(NOTIFY_ACTION_COMPLETE, false))
      throw new IllegalArgumentException(action.getName()+" does not support synchronous invocation");
    
    // A fresh invoke id per call lets concurrent waits on the same action tell their completion
    // events apart.
    BString invokeId = makeInvokeId(action);
    AsyncActionCompleteSubscriber sub = new AsyncActionCompleteSubscriber(invokeId);
    
    // Subscribing before invoking matters: if the action finished before the subscription existed,
    // its completion event would be missed and the loop would never end.
    sub.subscribe(this, 1);
    try
    {
      invoke(action, invokeId, cx);
    
      // This polls once a second, so a completed action is noticed up to one second late. With no
      // cancel hint and no completion event the loop runs forever.
      while (!sub.isComplete())
      {
        if ((cancel != null) && cancel.isCanceled())
        {
          // The cancel request goes out under the same invoke id before the exception is thrown, so
          // the running action can see it through its CanceledListener.
          invoke(cancelAsyncAction, invokeId, cx);
          throw new ICancelHint.CanceledException();
        }
      
        try { Thread.sleep(1000); }
        catch(InterruptedException ie) 
        { throw new BajaRuntimeException(ie); }
      }
    }
    finally
    {
      sub.unsubscribeAll();
    }
    
    // This holds whatever the completion event carried; an event that carries an exception throws
    // it here as an ActionInvokeException.
    return sub.getReturnValue();
    
  }
  
  /**
   * By default, maps to getPlatformConnection().getWorker().postAsync(new Invocation(...
   */
  @Override public IFuture post(final Action action, final BValue argument, final Context cx)
  {
    // Actions run on the platform connection's worker. This throws if the station or its mix-in is
    // missing, because getPlatformConnection does not guard against nulls.
    return getPlatformConnection().getWorker().postAsync(
      new Invocation(this, action, argument, cx)
    );
  }
    
  ////////////////////////////////////////////////////////////////
  // Schedule API
  ////////////////////////////////////////////////////////////////
  
  /**
   * Perform the cancellation of an async action.
   */
  public void doCancelAsyncAction(BString invokeId, Context cx)
  {
    // Every listener registered under the id is marked canceled. An unknown or already completed
    // id does nothing.
    synchronized(canceledListenersByInvokeId)
    {
      List<CanceledListener> listeners = canceledListenersByInvokeId.get(invokeId);
      if (listeners != null) for(CanceledListener listener : listeners)
      {
        listener.setCanceled();
      }
    }
  }
  
  /**
   * Default is to make invoke id with action name
   * prepended to it.
   */
  protected BString makeInvokeId(Action action)
  {
    return makeInvokeId(BString.make(action.getName()));
  }
  
  /**
   * Make an invoke id by appending a unique counter
   * to the action name.
   */
  public BString doMakeInvokeId(BString actionName)
  {
    // The counter is appended directly, so "restart" gives "restart1", "restart2" and so on. The
    // counter is synchronized but is not reset, so ids are unique only within this instance
    // while it is loaded.
    synchronized(canceledListenersByInvokeId)
    {
      return BString.make(actionName.toString() + (asyncInvokeId++));
    }
  }

  /**
   * Check to see if action should be cancelled.  Throws a
   * CanceledException if the action for the given listener
   * was canceled.
   */
  protected void checkCanceled(CanceledListener listener)
  {
    if (listener != null)
      listener.checkCanceled();
  }
  
  /**
   * This method is called to start an action.  It create a 
   * record that must be passed back into completion callbacks.
   */
  protected CanceledListener startAsyncAction(BString invokeId, Context cx)
  {
    // A null invoke id means the action was not started for tracking. Callers then get null, and
    // the helpers below treat null as untracked.
    if (invokeId == null) return null;
    
    synchronized(canceledListenersByInvokeId)
    {
      List<CanceledListener> listeners = canceledListenersByInvokeId.get(invokeId);
      if (listeners == null)
      {
        listeners = new ArrayList<>();
        // Several starts may share one id, so each id maps to a list of listeners.
        canceledListenersByInvokeId.put(invokeId, listeners);
      }
      
      CanceledListener result = new CanceledListener(invokeId);
      listeners.add(result);
      return result;
    }
  }
  
  /**
   * This method is called on the successful completion of an action.
   */
  protected void asyncActionComplete(CanceledListener listener, BValue returnValue, Context cx)
  {
    if (listener == null) return;
    
    synchronized(canceledListenersByInvokeId)
    {
      List<CanceledListener> listeners = canceledListenersByInvokeId.get(listener.getInvokeId());
            
      // The map entry is removed once its last listener is gone, so finished ids do not pile up.
      if (listeners != null && listeners.remove(listener) && listeners.size() == 0)
        canceledListenersByInvokeId.remove(listener.getInvokeId());

    }
    
    // The event is fired outside the lock, so subscribers never run while
    // canceledListenersByInvokeId is held.
    fireAsyncActionComplete(new BAsyncActionEvent(listener.getInvokeId(), returnValue));
  }

  /**
   * This method is called when an exception was thrown up from
   * doing an action.  If there is no listener the exception is
   * rethrown, otherwise the listener is removed from the map and
   * a completion event carrying the exception is fired.
   */
  protected void asyncActionException(CanceledListener listener, Exception e, Context cx) throws Exception
  {
    // An untracked action has no waiter that could receive an event, so the exception goes back to
    // the caller.
    if (listener == null) throw e;
    
    synchronized(canceledListenersByInvokeId)
    {
      List<CanceledListener> listeners = canceledListenersByInvokeId.get(listener.getInvokeId());
            
      if (listeners != null && listeners.remove(listener) && listeners.size() == 0)
        canceledListenersByInvokeId.remove(listener.getInvokeId());

    }
    
    // The exception travels inside the completion event, so a waiting invokeSync finishes instead
    // of spinning forever.
    fireAsyncActionComplete(new BAsyncActionEvent(listener.getInvokeId(), e));
  }
  
  ////////////////////////////////////////////////////////////////
  // CanceledListener
  ////////////////////////////////////////////////////////////////

  /**
   * This listener will set cancelled when the correct id is cancelled.
   */
  protected static class CanceledListener implements ICancelHint
  {
    public CanceledListener(BString invokeId)
    {
      this.invokeId = invokeId;
    }
    
    public boolean isCanceled() { return isCanceled; }
    
    public void checkCanceled() 
    { 
      // CanceledException is the ICancelHint nested type that invokeSync also throws.
      if (isCanceled) throw new CanceledException();
    }
    
    public void setCanceled()
    { 
      this.isCanceled = true;
    }
    
    public boolean equals(Object o)
    {
      // Equality is by identity, so list removal takes out exactly this listener even when several
      // share an invoke id.
      return (o instanceof ICancelHint) && (o == this);
    }
    
    public int hashCode()
    {
      // The hash uses the invoke id, which stays consistent with identity equality.
      return this.invokeId.hashCode();
    }
    
    public BString getInvokeId() { return invokeId; }
    
    private boolean isCanceled;
    private BString invokeId;
  }

  /**
   * This inner class implements a subscriber for an asynchronous action
   * completion.
   */
  private class AsyncActionCompleteSubscriber extends Subscriber
  {
    public AsyncActionCompleteSubscriber(BString invokeId)
    {
      this.invokeId = invokeId; 
    }
    
    @Override public void event(BComponentEvent event)
    {
      // 5 is the topic fired event id
      if (event.getId() == 5 && event.getSlot() == asyncActionComplete)
      {
        BAsyncActionEvent actionEvent = (BAsyncActionEvent)event.getValue();
        if (actionEvent.getInvokeId().equals(invokeId))
        {
          // The subscriber detaches on the first matching event, so later events with the same id
          // are ignored.
          unsubscribeAll();
          result = actionEvent;
          // complete is set after result. Both fields are volatile, because invokeSync reads them
          // from another thread.
          complete = true;
        }
      }
    }
    
    /** Return if the action is complete. */
    public boolean isComplete() { return complete; }
    
    /** 
     * Return the return value carried by the completion event.
     */
    public BValue getReturnValue()
    { 
      return result.getReturnValue(); 
    }
    
    private BString invokeId;
    private volatile boolean complete = false;
    private volatile BAsyncActionEvent result;
    
  }

  /////////////////////////////////////////////////////////////////////////
  // Helpers
  /////////////////////////////////////////////////////////////////////////

  public BNiagaraStation getNiagaraStation() { return (BNiagaraStation)getDevice(); }

  public BNiagaraNetwork getNiagaraNetwork() { return (BNiagaraNetwork)getNetwork(); }
  
  public BPlatformConnection getPlatformConnection() { return (BPlatformConnection)getNiagaraStation().getMixIn(BPlatformConnection.TYPE); }

  /**
   * Get the daemon session for this station, or return null
   * if there is no usable platform connection.
   */
  public BDaemonSession getDaemonSession() throws Exception
  {
    BPlatformConnection platformConn = getPlatformConnection();
    // A down connection is still returned. Only a missing, faulted or disabled connection yields
    // null.
    if ((platformConn == null) ||
        platformConn.getStatus().isFault() ||
        platformConn.getStatus().isDisabled())
      return null;

    return platformConn.getDaemonSession();

  }

  /**
   * Return all concrete station extension types.
   */
  public static Type[] getStationExtTypes()
  {
    // The types are computed lazily, once per registry state. A race only repeats the same work,
    // and the array is published whole through temp.
    if (TYPES == null)
    {
      TypeInfo[] t = Sys.getRegistry().getConcreteTypes(TYPE.getTypeInfo());
      Type[] temp = new Type[t.length];
      for (int i = 0; i < t.length; ++i)
      {
        temp[i] = t[i].getTypeSpec().getResolvedType();
      }
      TYPES = temp;

    }

    return TYPES;
  }
  private static Type[] TYPES;

  /**
   * If an exception was thrown during an operation, this
   * method will be called to handle the exception.
   * <p>
   * The default implementation ignores authentication
   * exceptions and connection exceptions and rethrows
   * any other exception.
   */
  protected void processException(Exception e) throws Exception
  {
    // Authentication and connection failures are swallowed here, so the operation carries on.
    // Every other exception is rethrown.
    if (e instanceof AuthenticationException)
    {
    }
    else if (e instanceof ConnectException)
    {
    }
    else
    {
      throw e;
    }

  }

  //////////////////////////////////////////////////////////////////////////
  // Flags Fields
  //////////////////////////////////////////////////////////////////////////

  private boolean fatalFault() { return (flags & FATAL_FAULT) != 0; }

  private void fatalFault(boolean b)
  {
    if (b) flags |= FATAL_FAULT;
    else flags &= ~FATAL_FAULT;
  }

  // This holds FATAL_FAULT and can take other bits.
  private int flags = 0;               // private flags
  
  ///////////////////////////////////////////////////////////////
  // Schedule Fields
  ///////////////////////////////////////////////////////////////

  private final Map<BString, List<CanceledListener>> canceledListenersByInvokeId = new HashMap<>();
  private long asyncInvokeId = 1;            // counter appended to action names to make invoke ids

  
}
