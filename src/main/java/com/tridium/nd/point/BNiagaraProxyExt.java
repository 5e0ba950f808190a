/*
 * Links a control point to a point in a remote station over a Fox client connection, as a
 * read-only proxy whose subscription state changes are handed to NiagaraProxyExtSupport. started
 * and stopped register the proxy with the station's point container and notify its client worker,
 * and the device ext's stateLock guards state changes. Remote actions are copied onto the parent
 * point as BVirtualAction slots, with their display names merged into a displayNames map, and are
 * invoked through the point channel while the connection is engaged. Remote tags, always including
 * n:history, are fetched through the point channel or, for pre-4.2 remotes, with a BQL query. They
 * can be persisted on the parent point, served from that copy when a fetch fails, and filtered by
 * local history read permission.
 */
package com.tridium.nd.point;

import com.tridium.dataRecovery.BDataRecoveryComponentRecorder;
import com.tridium.driver.util.DrUtil;
import com.tridium.fox.sys.BFoxClientConnection;
import com.tridium.fox.sys.data.BDataChannel;
import com.tridium.fox.sys.spy.FoxLog;
import com.tridium.nd.BNiagaraNetwork;
import com.tridium.nd.BNiagaraStation;
import com.tridium.nv.NiagaraVirtualUtil;
import com.tridium.nv.point.BSubscriptionState;
import com.tridium.nv.point.BVirtualAction;
import com.tridium.nv.point.INiagaraProxyExt;
import com.tridium.nv.point.IProxyActionParent;
import com.tridium.nv.point.NiagaraProxyExtSupport;
import com.tridium.sys.metrics.BISubLicenseable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.baja.collection.BITable;
import javax.baja.collection.Column;
import javax.baja.collection.ColumnList;
import javax.baja.collection.TableCursor;
import javax.baja.control.BBooleanPoint;
import javax.baja.control.BControlPoint;
import javax.baja.control.BEnumPoint;
import javax.baja.control.BNumericPoint;
import javax.baja.data.BIDataValue;
import javax.baja.driver.BDevice;
import javax.baja.driver.point.BProxyExt;
import javax.baja.driver.point.BReadWriteMode;
import javax.baja.history.BHistoryId;
import javax.baja.history.BHistoryService;
import javax.baja.history.BIHistory;
import javax.baja.history.HistorySpaceConnection;
import javax.baja.naming.BOrd;
import javax.baja.naming.SlotPath;
import javax.baja.rpc.NiagaraRpc;
import javax.baja.rpc.Transport;
import javax.baja.rpc.TransportType;
import javax.baja.status.BStatusValue;
import javax.baja.sys.Action;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BObject;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.DuplicateSlotException;
import javax.baja.sys.Flags;
import javax.baja.sys.LinkCheck;
import javax.baja.sys.NotRunningException;
import javax.baja.sys.Property;
import javax.baja.sys.Slot;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BFormat;
import javax.baja.util.BNameMap;
import javax.baja.util.Lexicon;
import javax.baja.util.Version;

/**
 * NiagaraDriver proxy extension type
 *
 */
public class BNiagaraProxyExt
  extends BProxyExt
  implements BISubLicenseable, INiagaraProxyExt, IProxyActionParent
{
  /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

////////////////////////////////////////////////////////////////
// Property "writeValue"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code writeValue} property.
   */
  public static final Property writeValue = newProperty(4, BProxyExt.writeValue.getDefaultValue());

////////////////////////////////////////////////////////////////
// Property "pointId"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code pointId} property.
   * @see com.tridium.nd.point.BNiagaraProxyExt#getPointId
   * @see com.tridium.nd.point.BNiagaraProxyExt#setPointId
   */
  public static final Property pointId = newProperty(0, BString.DEFAULT, null);

  /**
   * Get the {@code pointId} property.
   * @see com.tridium.nd.point.BNiagaraProxyExt#pointId
   */  
  @Override
  public String getPointId() { return getString(pointId); }

  /**
   * Set the {@code pointId} property.
   * @see com.tridium.nd.point.BNiagaraProxyExt#pointId
   */
  public void setPointId(String v) { setString(pointId, v, null); }

////////////////////////////////////////////////////////////////
// Property "subscriptionStatus"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code subscriptionStatus} property.
   * @see com.tridium.nd.point.BNiagaraProxyExt#getSubscriptionStatus
   * @see com.tridium.nd.point.BNiagaraProxyExt#setSubscriptionStatus
   */
  public static final Property subscriptionStatus = newProperty(3, "-", null);
  
  /**
   * Get the {@code subscriptionStatus} property.
   * @see com.tridium.nd.point.BNiagaraProxyExt#subscriptionStatus
   */  
  public String getSubscriptionStatus() { return getString(subscriptionStatus); }
  
  /**
   * Set the {@code subscriptionStatus} property.
   * @see com.tridium.nd.point.BNiagaraProxyExt#subscriptionStatus
   */
  public void setSubscriptionStatus(String v) { setString(subscriptionStatus, v, null); }
  
////////////////////////////////////////////////////////////////
// Action "forceUpdate"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code forceUpdate} action.
   * @see com.tridium.nd.point.BNiagaraProxyExt#forceUpdate()
   */
  public static final Action forceUpdate = newAction(0, null);

  /**
   * Invoke the {@code forceUpdate} action.
   * @see com.tridium.nd.point.BNiagaraProxyExt#forceUpdate
   */
  public void forceUpdate() { invoke(forceUpdate, null, null); }

////////////////////////////////////////////////////////////////
// Action "getProxyActionDefault"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code getProxyActionDefault} action.
   * @see com.tridium.nd.point.BNiagaraProxyExt#getProxyActionDefault(BString parameter)
   */
  public static final Action getProxyActionDefault = newAction(260, BString.DEFAULT, null);

  /**
   * Invoke the {@code getProxyActionDefault} action.
   * @see com.tridium.nd.point.BNiagaraProxyExt#getProxyActionDefault
   */
  public BValue getProxyActionDefault(BString parameter) { return (BValue)invoke(getProxyActionDefault, parameter, null); }

////////////////////////////////////////////////////////////////
// Action "updateSubscriptionStatus"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code updateSubscriptionStatus} action.
   * @see com.tridium.nd.point.BNiagaraProxyExt#updateSubscriptionStatus()
   */
  public static final Action updateSubscriptionStatus = newAction(20, null);  
  
  /**
   * Invoke the {@code updateSubscriptionStatus} action.
   * @see com.tridium.nd.point.BNiagaraProxyExt#updateSubscriptionStatus
   */
  public void updateSubscriptionStatus() { invoke(updateSubscriptionStatus, null, null); }
  
////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////
  
  @Override
  public Type getType() { return TYPE; }
/** Static type instance */  
  public static final Type TYPE = Sys.loadType(BNiagaraProxyExt.class);
/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  public Type getDeviceExtType()
  {
    // getNiagaraPoints casts getDeviceExt() to this type, so the device ext is expected to be a
    // BNiagaraPointDeviceExt.
    return BNiagaraPointDeviceExt.TYPE;
  }

  /**
   * Always readonly, which matches write returning false and started flagging a writable parent
   * point as an error.
   */
  public BReadWriteMode getMode()
  {
    return BReadWriteMode.readonly;
  }

  public final BNiagaraPointDeviceExt getNiagaraPoints()
  {
    // The cast or the device lookup can throw when the proxy is not under a station, which is why
    // started and stopped wrap this call in a try block.
    return (BNiagaraPointDeviceExt)getDeviceExt();
  }

  public final BNiagaraTuningPolicy getNiagaraTuningPolicy()
  {
    return (BNiagaraTuningPolicy)getTuningPolicy();
  }

  @Override
  public final String getPointType()
  {
    // Maps the parent's point kind to a one-letter code: BBooleanPoint gives "b", BNumericPoint
    // gives "n" and BEnumPoint gives "e". Any other parent, including one that is not a control
    // point at all, gives "s".
    BObject parent = getParent();
    if (parent instanceof BBooleanPoint) return "b";
    if (parent instanceof BNumericPoint) return "n";
    if (parent instanceof BEnumPoint) return "e";
    return "s";
  }
  
  @Override
  public Logger getLog()
  {
    // log begins as the shared "fox.point" defaultLog and is swapped in started for the point
    // channel's log when the channel is reachable.
    return log.log();
  }
  
  public BNiagaraStation getNiagaraStation()
  {
    return (BNiagaraStation)getDevice();
  }
  
  public String getStationName()
  {
    return getNiagaraStation().getStationName();
  }
  
  public Object getStateLock()
  {
    // The lock belongs to the device ext, so every proxy under the same station shares one
    // monitor; started holds it while setting the initial state.
    return getNiagaraPointDeviceExt().stateLock;
  }
  
  @Override
  public final BSubscriptionState getSubscriptionState()
  {
    return subscriptionState;
  }
  
  @Override
  public final void setSubscriptionState(BSubscriptionState subscriptionState)
  {
    // The field is volatile, so a state written by the client worker thread is seen by readers
    // without taking the lock.
    this.subscriptionState = subscriptionState;
  }
  
  public final String getSubscriptionError()
  {
    return subscriptionError;
  }
  
  @Override
  public final void setSubscriptionError(String error)
  {
    // The error is routed through NiagaraProxyExtSupport rather than stored here;
    // commitSubscriptionError is the only method shown that writes the subscriptionError field.
    NiagaraProxyExtSupport.setSubscriptionError(this, error);
  }
  
  public final void commitSubscriptionError(String error)
  {
    this.subscriptionError = error;
  }
  
  private void forceUnsubscribe()
  {
    // Does nothing until the component is running, because started sets the initial state itself
    // once it runs.
    if (!isRunning()) return;
    NiagaraProxyExtSupport.unsubscribed(this);
  }

  @Override
  public boolean isPointSubscribed()
  {
    return isParentPointSubscribed();
  }
  
  @Override
  public int getMessageId()
  {
    return messageId;
  }

  public BNiagaraPointDeviceExt getNiagaraPointDeviceExt()
  {
    return getNiagaraPoints();
  }
  
  public void setProxySubscriptionStatus(String status)
  {
    // The status is staged in a volatile field and applied to the subscriptionStatus property
    // through the updateSubscriptionStatus action, which ends in doUpdateSubscriptionStatus.
    proxyExtSubStatus = status;
    updateSubscriptionStatus();
  }
  
  void sessionClosed()
  {
    // Package-private hook that hands session teardown to the support class, which resets this
    // proxy's state.
    NiagaraProxyExtSupport.close(this);
  }
  
  /**
   * These five callbacks mark steps of a subscribe or unsubscribe exchange, and each one only
   * forwards this proxy to the matching NiagaraProxyExtSupport transition.
   */
  @Override
  public final void sendingSubscribe() 
  { 
    NiagaraProxyExtSupport.sendingSubscribe(this); 
  }
  
  @Override
  public final void sentSubscribe() 
  { 
    NiagaraProxyExtSupport.sentSubscribe(this); 
  }
  
  @Override
  public final void sendingUnsubscribe() 
  { 
    NiagaraProxyExtSupport.sendingUnsubscribe(this); 
  }
  
  @Override
  public final void sentUnsubscribe() 
  { 
    NiagaraProxyExtSupport.sentUnsubscribe(this); 
  }
  
  @Override
  public final void pendingSubscribe() 
  { 
    NiagaraProxyExtSupport.pendingSubscribe(this); 
  }

  @Override
  public void changed(Property property, Context context)
  {
    super.changed(property, context);
    // A new pointId makes the current remote subscription stale, so the proxy is forced back to
    // unsubscribed.
    if (property == pointId) forceUnsubscribe();
  }

  @Override
  public void started() throws Exception
  {
    // Registration with the station's point container happens first, before the steps below that
    // can return early when the proxy is offline.
    super.started();

    ((BNiagaraStation)getDevice()).getPoints().registerProxyExt(this);
    
    // determine if we are currently subscribed or not
    BNiagaraPointDeviceExt points = null;
    try
    {
      points = getNiagaraPoints();
      // The client channel must be a BPointChannel; if anything here throws, points stays null and
      // the default log is kept.
      log = ((BPointChannel)points.getClientChannel()).log;
    }
    catch (Exception e)
    {
      // proxy offline
    }
    // With no reachable device ext, or no parent control point, the subscription state is left as
    // it was.
    if (points == null) return;
    
    BControlPoint point = getParentPoint();
    if (point == null) return;

    synchronized(points.stateLock) 
    {
      // A writable parent cannot be served by this read-only proxy, so an error is recorded and
      // the proxy enters the error state instead of unsubscribed.
      if (point.isWritablePoint())
      {
        // cannot write points
        setSubscriptionError("Cannot use writable point");
        NiagaraProxyExtSupport.proxyError(this);
      }
      else 
      {
        NiagaraProxyExtSupport.unsubscribed(this);
      }
    }
    
    // tagsToFetch returns exactly "n:history" when no extra tags are configured. The parent is
    // therefore leased only after station start, with tag persistence on and at least one extra
    // tag configured, and only if it is not already subscribed.
    if (Sys.isStationStarted() && persistFetchedTags() && !"n:history".equals(tagsToFetch()))
    {
      // We want this point subscribed if we are not already
      if (!point.isSubscribed())
        point.lease();
    }
  }

  @Override
  public void stopped() throws Exception
  {
    // Reverses started: the proxy is unregistered, then the client worker, if one exists, is told
    // that this proxy stopped.
    super.stopped();

    ((BNiagaraStation)getDevice()).getPoints().unregisterProxyExt(this);
    
    // notify worker that we are now offline
    BNiagaraPointDeviceExt points = null;
    try { points = getNiagaraPoints(); } catch (Exception e) { }
    if (points == null) return;
    if (points.clientWorker != null) points.clientWorker.stopped(this);
  }

  ///////////////////////////////////////////////////////////////
  // Runtime implementation
  ///////////////////////////////////////////////////////////////
  
  /** write override (writes are not supported by this read-only proxy) **/
  public boolean write(Context cx) { return false; }
  
  /**
   * The driver framework's read callbacks map directly onto the support class's subscribed and
   * unsubscribed transitions.
   */
  public void readSubscribed(Context cx) { NiagaraProxyExtSupport.subscribed(this); }

  public void readUnsubscribed(Context cx) { NiagaraProxyExtSupport.unsubscribed(this); }

  @Override
  public final void readValueOk(final BValue newValue)
  {
    // newValue must be a BStatusValue, because the cast throws otherwise.
    readOk((BStatusValue)newValue); 
  } 

  ///////////////////////////////////////////////////////////////
  // Action control
  ///////////////////////////////////////////////////////////////
  @Override
  public boolean isActionFetchRequired()
  {
    // Starts true, and doForceUpdate sets it back to true.
    return actionFetchRequired;
  }

  public void doForceUpdate(Context cx)
  {
    // A forced update flags that actions must be fetched again, drops the proxy to unsubscribed
    // and leases the parent point so it is subscribed again.
    log.message("Force update " + NiagaraProxyExtSupport.toTraceString(this));
    actionFetchRequired = true;
    NiagaraProxyExtSupport.unsubscribed(this);
    BControlPoint point = getParentPoint();
    if (point != null)
    {
      point.lease();
    }
    // below 4.2 the remote tags are refetched on every forced update
    if (persistFetchedTags() && getNiagaraPointDeviceExt().getClientConnection().getRemoteVersion().compareTo(VER_4_2) < 0)
    {
      fetchRemoteTags(N_HISTORY_TAG_LIST, cx);
    }
  }

  public BValue doGetProxyActionDefault(BString actionName)
    throws Exception
  {
    if (log.isTraceOn())
      log.trace("getProxyActionDefault " + actionName);
    // actionName must name a slot on the parent point; the cast fails if that slot holds anything
    // other than a BVirtualAction.
    BVirtualAction action = (BVirtualAction)getParentPoint().get(actionName.toString());
    return getNiagaraPointDeviceExt().getClientChannel().getActionDefault(this, action);
  }
  
  /**
   * Update action on this proxy point extension.
   */
  @Override
  public void updateActions(BVirtualAction[] actions)
  {
    // The parent must be a BComponent, because the actions are added to it as slots.
    BComponent actionParent = (BComponent)this.getParent();
    if (getLog().isLoggable(Level.FINE))
      getLog().fine("updateActions " + actionParent.getSlotPathOrd());
    // getPropertiesArray returns an array, so removing slots inside the loop does not disturb the
    // iteration.
    Property[] props = actionParent.getPropertiesArray();
    BNameMap origDisplayNames = null;
    for (Property prop : props) // a given action can exist in multiple places - delete them all, add them back later
    {
      BValue value = actionParent.get(prop);
      // Every BNameMap property is removed, not only displayNames; only the value of the one named
      // displayNames is kept so it can be merged back.
      if (value instanceof BNameMap)
      {
        actionParent.remove(prop, BDataRecoveryComponentRecorder.SKIP_CRITICAL_CX);
        if (prop.getName().equals("displayNames"))
          origDisplayNames = (BNameMap)value;
      }
      if (value instanceof BVirtualAction)
      {
        actionParent.remove(prop, BDataRecoveryComponentRecorder.SKIP_CRITICAL_CX);
      }
    }
    // Maps each incoming proxy action name to a BFormat of its display name, which
    // mergeDisplayNames combines with the old map.
    HashMap<String, BFormat> names = new HashMap<String, BFormat>();
    for (BVirtualAction a : actions)
    {
      names.put(a.getProxyActionName(), BFormat.make(a.getProxyActionDisplayName()));
      // A duplicate action name is logged at FINE and skipped, and any other failure is logged at
      // SEVERE; either way the loop moves on to the remaining actions.
      try
      {
        actionParent.add(a.getProxyActionName(), a, a.getProxyActionFlags() | 0x10000);
      }
      catch (DuplicateSlotException ex)
      {
        if(getLog().isLoggable(Level.FINE))
          getLog().fine("Duplicate Slot detected when adding action \"" + a.getProxyActionName() + "\" on " + this.toPathString());
      }      
      catch (Exception ex)
      {
        getLog().log(Level.SEVERE, "Cannot add action \"" + a.getProxyActionName() + "\" on " + this.toPathString(), ex);
      }
    }
    int nameMapFlags = 65797;
    // The displayNames slot can be added again because the loop above removed any BNameMap
    // property with that name.
    actionParent.add("displayNames", mergeDisplayNames(names, origDisplayNames), nameMapFlags);
  }
  
  public BValue invokeAction(BVirtualAction action, BValue arg)
    throws Exception
  {
    // Returns null without calling the remote station when the point channel or the station
    // connection is missing.
    BPointChannel pointChannel = getNiagaraPoints().getClientChannel();
    if (pointChannel == null) return null;
    
    BFoxClientConnection connection = getNiagaraStation().getClientConnection();
    if (connection == null) return null;
    
    // A new Interest object is made for each call, so that engage and disengage refer to this
    // single invocation.
    BFoxClientConnection.Interest interest = new BFoxClientConnection.Interest()
    {
      @Override
      public String toString() { return "NiagaraProxyExt - invokeAction"; }
    };
    
    BValue val = null;
    try
    {
      // The connection is engaged without retry before the invoke, and the finally block releases
      // the interest even when the invoke throws.
      connection.engageNoRetry(interest);
      val = pointChannel.invoke(this, action, arg);
    }
    finally
    {
      connection.disengage(interest);
    }
    return val;
  }

  private BNameMap mergeDisplayNames(HashMap<String, BFormat> newNames, BNameMap origNames)
  {
    // With no earlier map the new names are used unchanged, and with no new names the old map is
    // returned unchanged.
    if (origNames == null)
      return BNameMap.make(newNames);
    if (newNames == null)
      return origNames;
    String[] keys = origNames.list();
    if (keys != null)
    {
      for (String key: keys)
      {
        // Old entries are written into newNames after the new ones, so old names win on a clash.
        // For example, new {a→"A"} and old {a→"Old"} merge to {a→"Old"}. The caller's HashMap is
        // changed in place.
        newNames.put(key, origNames.get(key));
      }
    }
    return BNameMap.make(newNames);
  }

  public void doUpdateSubscriptionStatus()
  {
    // Copies the value staged by setProxySubscriptionStatus into the property; that field starts
    // as "-", the same as the property default.
    setSubscriptionStatus(proxyExtSubStatus);
  }
  
  @Override
  public String toString(Context context)
  {
    // The pointId is the text shown for this extension.
    return getPointId();
  }
  
  protected LinkCheck doCheckParentLink(BComponent source, Slot sourceSlot, Slot targetSlot, Context cx)
  {
    // The proxy is leased only when it is already mounted.
    if(isMounted()) lease(); // Only do this if we are already mounted
    // A link whose target slot holds a BVirtualAction on the parent point is refused with the
    // lexicon's "cannotLinkToAction" text; every other link is accepted.
    if(targetSlot.isProperty())
    {
      BValue val = getParent().get(targetSlot.asProperty());
      if(val != null && val instanceof BVirtualAction)
        return LinkCheck.makeInvalid(Lexicon.make(this.getClass()).get("cannotLinkToAction"));
    }
    return LinkCheck.makeValid();
  }

  @Override
  public final String tagsToFetch()
  {
    // The setting is taken from the nearest ancestor property named tagsToFetch, with the search
    // ending at the BNiagaraNetwork.
    BString tagList  = (BString)NiagaraVirtualUtil.lookupPropertyFromAncestry(this, "tagsToFetch", BString.TYPE, BNiagaraNetwork.TYPE);
    if (tagList != null)
    {
      String additionalTags = tagList.toString().trim();
      if (!additionalTags.isEmpty())
      {
        // For example, a setting of " a;b " is trimmed to "a;b" and "a;b;n:history" is returned; a
        // missing or blank setting gives just "n:history".
        return additionalTags + ';' + "n:history";
      }
    }
    return "n:history";
  }

  @Override
  public final boolean persistFetchedTags()
  {
    // Looked up through the ancestry in the same way; a missing property counts as false.
    BBoolean persistTags = (BBoolean)NiagaraVirtualUtil.lookupPropertyFromAncestry(this, PERSIST_FETCHED_TAGS_PROP_NAME, BBoolean.TYPE, BNiagaraNetwork.TYPE);
    return persistTags != null && persistTags.getBoolean();
  }

  @Override
  public final BComponent getProxyComponentToTag()
  {
    // Fetched tags are stored on the parent control point.
    return getParentPoint();
  }

  /**
   * Exposed as a read-permission RPC over the web, box and fox transports.
   */
  @NiagaraRpc(permissions = "r",
    transports = { @Transport(type = TransportType.web),
        @Transport(type = TransportType.box),
        @Transport(type = TransportType.fox)})
  public Map<String, String> fetchRemoteTags(List<String> requestedTags, Context cx)
  {
    return doFetchRemoteTags(requestedTags, this, getNiagaraStation(), cx);
  }

  public static Map<String, String> doFetchRemoteTags(List<String> requestedTags, INiagaraProxyExt ext, BNiagaraStation station,
                                                      Context cx)
  {
    // Fetch the raw remote tags
    Map<String, BIDataValue> tMap = doFetchRawRemoteTags(requestedTags, ext, station);

    // An empty raw result returns an empty map before any history connection is opened.
    if (tMap.isEmpty())
      return Collections.emptyMap();

    // Check remote permission access to history
    HistorySpaceConnection conn = null;
    // If we get an exception or somehow the history service is gone, skip limiting what we will return
    try
    {

      // A history database connection is opened, for the caller's context, only when an n:history
      // value came back. If opening fails, conn stays null and the filter below keeps n:history
      // without a permission check.
      if (tMap.containsKey("n:history"))
      {
        BHistoryService service = (BHistoryService)Sys.getService(BHistoryService.TYPE);
        conn = service.getDatabase().getConnection(cx);
      }
    }
    catch (Throwable e)
    {
    }

    final HistorySpaceConnection connRef = conn;
    try
    {
      return tMap.entrySet().stream()
                 .filter(e -> {
                   // Ignore this filter if we aren't doing remote permission checking
                   if (connRef != null && e.getKey().equals("n:history"))
                   {
                     try
                     {
                       // The n:history value is read as a history id in the local database. The
                       // tag is kept only if the caller has operator read on that history, and any
                       // throwable drops it.
                       BIHistory history = connRef.getHistory(BHistoryId.make(e.getValue().encodeToString()));
                       return history.getPermissions(cx).hasOperatorRead();
                     }
                     catch (Throwable t)
                     {
                       // If the permissions cannot be checked, leave the history tag out
                       return false;
                     }
                   }
                   return true;
                 })
                 .collect(
                   Collectors.toMap(Map.Entry::getKey,
                     e -> {
                       try
                       {
                         // Each kept value is sent back as its encoded string form.
                         return e.getValue().encodeToString();
                       }
                       catch (Throwable t)
                       {
                         return null;
                       }
                     }));
    }
    finally
    {
      // The connection is closed in the finally block whether or not the stream completes, and
      // failures while closing are ignored.
      try
      {
        // This might be null, that is ok
        if (conn != null)
          conn.close();
      }
      catch (Throwable t)
      {
        //no-op
      }
    }
  }

  @SuppressWarnings("unchecked")
  static Map<String, BIDataValue> doFetchRawRemoteTags(List<String> requestedTags, INiagaraProxyExt ext, BNiagaraStation station)
  {
    // A station that is not running throws before the try block, so this path neither engages the
    // station nor falls back to cached tags.
    if (!station.isRunning())
    {
      throw new NotRunningException();
    }
    // A null or empty request returns an empty map without contacting the station.
    if (requestedTags == null || requestedTags.isEmpty())
    {
      return Collections.emptyMap();
    }
    BComponent parentPoint = ext.getProxyComponentToTag();
    // The proxy's messageId, as a string, is the interest key for engaging and disengaging the
    // station.
    String interest = Integer.toString(ext.getMessageId());
    try
    {
      // This NotRunningException is thrown inside the try block, so it reaches the catch below and
      // can be answered from persisted tags.
      if (station.isDisabled() || station.isFatalFault() || ext.isDisabled())
      {
        throw new NotRunningException();
      }
      station.engageNoRetry(interest);

      // Remotes at version 4.2 or later are asked through the point channel for the requested
      // tags.
      if (station.getClientConnection().getRemoteVersion().compareTo(VER_4_2) >= 0)
      {
        BPointChannel pointChannel = station.getPoints().getClientChannel();
        if (pointChannel != null)
        {
          // This must be limited to the available requested tags.
          // Validate the list of tags to fetch
          List<String> validTagNames = Arrays.asList(ext.tagsToFetch().split(";"));

          // Requested tags that don't have a valid name are dropped because we can't fetch them
          ArrayList<String> copy = new ArrayList<>(requestedTags);
          copy.retainAll(validTagNames);

          // If the list is empty, don't ask for anything.
          if (!copy.isEmpty())
          {
            return pointChannel.fetchRemoteTags(ext, String.join(";", copy));
          }
        }
      }
      else // for older drivers
      {
        // Older remotes are only asked for n:history; any other requested tag is ignored on this
        // path.
        if (requestedTags.contains("n:history")) // we only support this tag at the moment
        {
          String remoteId = null;
          // The BQL query asks the remote station for the encoded ids of enabled HistoryExt
          // children directly under this component; only the first row is used.
          BOrd ord = BOrd.make(
            "station:|"
            + ext.getComponentId() + "|bql:select historyConfig.id.encodeToString from history:HistoryExt depth = 1 where enabled"
          );
          BDataChannel channel = (BDataChannel)station.getClientConnection().getChannels().get("data", BDataChannel.TYPE);
          BITable<?> table = (BITable<?>)channel.resolve(ord);
          ColumnList columns = table.getColumns();
          Column idColumn = columns.get(0);
          try (TableCursor<?> cursor = table.cursor())
          {
            if (cursor.next())
            {
              // A shorthand id is resolved against the queried station's name before it is turned
              // into a string.
              BHistoryId foundId =
                (BHistoryId)BHistoryId.DEFAULT.decodeFromString(cursor.cell(idColumn).toString());
              // a shorthand id is resolved against the name of the queried station
              if (foundId.isShorthand())
              {
                foundId = foundId.fromShorthand(station.getStationName());
              }
              remoteId = foundId.toString();
            }
          }
          if (remoteId != null)
          {
            // When persistence is on, the id is also stored on the parent point as an n:history
            // proxy tag.
            if (ext.persistFetchedTags())
              BPointChannel.addProxyTag(parentPoint, "n:history",
                BString.make(remoteId), 0, BFacets.NULL);
            return Collections.singletonMap("n:history", BString.make(remoteId));
          }
          // No remote history id was found, so wipe out any cached value
          else if (ext.persistFetchedTags())
          {
            // Remove it if it already exists, and is cached
            Property prop = parentPoint.getProperty(ESCAPED_N_HISTORY_TAG);
            // With no remote id, a cached n:history property is removed, but only if it is
            // read-only.
            if (prop != null && Flags.isReadonly(parentPoint, prop))
              parentPoint.remove(prop);
          }
        }
      }
    }
    catch (Throwable t)
    {
      // Any failure is logged at FINE. When persistence is on, the answer is rebuilt from tags
      // already stored on the parent point, limited to requested tags that are also in
      // tagsToFetch.
      ext.getLog().log(Level.FINE, "Could not fetch remote tags for " + NiagaraProxyExtSupport.toTraceString(ext), t);
      if (ext.persistFetchedTags())
      {
        // If we get here, we should return any values we have already, if we have any.
        // But only for requested tags that we have already persisted

        // Validate the list of tags to fetch
        List<String> validTagNames = Arrays.asList(ext.tagsToFetch().split(";"));

        // Requested tags that don't have a valid name are dropped
        ArrayList<String> copy = new ArrayList<>(requestedTags);
        copy.retainAll(validTagNames);

        if (!copy.isEmpty())
        {
          // We know what tags were previously persisted in this case, and only check those.
          HashMap<String, BIDataValue> tagMap = new HashMap<>();
          copy.forEach(tagName -> {
                         // A stored tag counts only if its property is read-only, marked as
                         // metadata and holds a BIDataValue. The map returned may be empty.
                         Property prop = parentPoint.getProperty(SlotPath.escape(tagName));
                         // Does this tag exist as a property?  If so, return it
                         if (prop != null && Flags.isReadonly(parentPoint, prop) && Flags.isMetadata(parentPoint, prop))
                         {
                           BValue val = parentPoint.get(prop);
                           if (val.getType().is(BIDataValue.TYPE))
                           {
                             tagMap.put(tagName, (BIDataValue)val);
                           }
                         }
                       }
          );
          if (!tagMap.isEmpty())
          {
            ext.getLog().log(Level.FINE, "Using cached remote tags for " + NiagaraProxyExtSupport.toTraceString(ext));
          }
          return tagMap;
        }
      }
    }
    finally
    {
      // The station is disengaged in the finally block on every path that gets past the running
      // check.
      if (station != null)
      {
        station.disengage(interest);
      }
    }
    // Reached when no path above returned, such as an empty filtered list, no point channel, no
    // old-style history id, or a failure with persistence off.
    return Collections.emptyMap();
  }

  static boolean localHistoryExists(String historyId)
  {
    try
    {
      // Reports whether a history with this id exists in the local database; any failure, such as
      // a missing service or a malformed id, gives false.
      BHistoryService service = (BHistoryService)Sys.getService(BHistoryService.TYPE);
      try (HistorySpaceConnection conn = service.getDatabase().getDbConnection(null))
      {
        BHistoryId id = BHistoryId.make(historyId);
        return conn.exists(id);
      }
    }
    catch (Throwable e)
    {
      //no-op
    }
    return false;
  }

  @Override
  public final String getLicenseKeyPrefix()
  {
    // attempt to grab our parent device (may be mounted under a folder)
    @SuppressWarnings("CastCanBeRemovedNarrowingVariableType")
    BDevice parentDevice = null;
    try
    {
      // getDevice can throw, in which case the ancestry is searched for the nearest BDevice.
      parentDevice = getDevice();
    }
    catch (Exception e)
    {
      parentDevice = (BDevice)DrUtil.getParent(this, BDevice.TYPE);
    }

    // The prefix comes from the device when it is sub-licenseable; otherwise null is returned.
    if (BISubLicenseable.isSubLicenseable(parentDevice))
    {
      return ((BISubLicenseable)parentDevice).getLicenseKeyPrefix();
    }
    return null;
  }


  ///////////////////////////////////////////////////////////////
  // Attributes
  ///////////////////////////////////////////////////////////////

  private static final List<String> N_HISTORY_TAG_LIST = Collections.singletonList("n:history");
  /**
   * The slot name under which a persisted n:history tag sits on the parent point, looked up when a
   * cached value has to be removed.
   */
  static final String ESCAPED_N_HISTORY_TAG = SlotPath.escape("n:history");
  /**
   * Version threshold that chooses between fetching tags through the point channel (4.2 and later)
   * and the older BQL history lookup.
   */
  public static final Version VER_4_2 = new Version("4.2");
  /**
   * Name of the ancestor property that turns tag persistence on; persistFetchedTags looks it up.
   */
  public static final String PERSIST_FETCHED_TAGS_PROP_NAME = "persistFetchedTags";
  /**
   * Shared fallback log used until started takes the point channel's log.
   */
  private static FoxLog defaultLog = FoxLog.make("fox.point"); 
  
  private FoxLog log = defaultLog;
  /**
   * Assigned once per instance from the support class; it also serves as the interest key in
   * doFetchRawRemoteTags.
   */
  private final int messageId = NiagaraProxyExtSupport.newMessageId();
  /**
   * Starts unsubscribed and is changed through setSubscriptionState.
   */
  private volatile BSubscriptionState subscriptionState = BSubscriptionState.unsubscribed;
  private volatile String subscriptionError;
  private boolean actionFetchRequired = true;
  /**
   * Staged subscription status text, applied to the property by doUpdateSubscriptionStatus.
   */
  private volatile String proxyExtSubStatus = "-";
}
