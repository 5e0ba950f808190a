/*
 * Imports alarms from a remote oBIX alarm feed into the local alarm service, using a parent
 * BObixAlarmDeviceExt that subscribes and unsubscribes this component by its href. On a successful
 * subscription, subscribeOk reconciles the open local records for this source with the alarms in
 * the watch result, closing, updating or adding as needed; processFeed then handles each later
 * batch, routing new alarms and changed ones. Remote oBIX objects become BAlarmRecords through
 * updateAlarm, keyed by a relative "href" facet that links each local record to its remote alarm.
 * The ackAlarm action sends an acknowledgement to the remote server and routes the resulting
 * record. Instances cache the device ext and source ord, and they share one static alarm service
 * reference.
 */
package com.tridium.obix.driver.alarm;

import com.tridium.obix.driver.util.BObixSubscription;

import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.alarm.AlarmDbConnection;
import javax.baja.alarm.BAckState;
import javax.baja.alarm.BAlarmClass;
import javax.baja.alarm.BAlarmRecord;
import javax.baja.alarm.BAlarmService;
import javax.baja.alarm.BIAlarmSource;
import javax.baja.alarm.BSourceState;
import javax.baja.collection.BITable;
import javax.baja.naming.BOrd;
import javax.baja.naming.BOrdList;
import javax.baja.naming.SlotPath;
import javax.baja.obix.driver.BObixClient;
import javax.baja.obix.driver.BObixNetwork;
import javax.baja.status.BIStatus;
import javax.baja.status.BStatus;
import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.Clock;
import javax.baja.sys.Context;
import javax.baja.sys.Cursor;
import javax.baja.sys.Property;
import javax.baja.sys.ServiceNotFoundException;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BUuid;
import javax.baja.util.IFuture;
import javax.baja.util.Invocation;

import obix.Abstime;
import obix.Contract;
import obix.Obj;
import obix.Str;
import obix.Uri;
import obix.Val;

/**
 * This component defines the settings and link points for creation, 
 * updating, and clearing an alarm record.
 */
public class BObixAlarmImport  extends BComponent
  implements BIStatus, BIAlarmSource
{       

  /*
  def:      <code>String</code>
    Default alarm class for the alarm.
   */
  /*+ alarmClass */
  public static final Property alarmClass = newProperty(0, "defaultAlarmClass", 
    BFacets.make("fieldEditor", BString.make("alarm:AlarmClassFE"), "uxFieldEditor", BString.make("alarm:AlarmClassEditor")));
  /**
   * The slot is named defaultAlarmClass and defaults to that string; updateAlarm gives this class
   * to every record it builds unless a resolvable notificationClass child replaces it.
   */
  public String getAlarmClass() { return getString(alarmClass); }
  public void setAlarmClass(String v) { setString(alarmClass, v, null); }

  /*
  def:      <code>Target uri link</code>
    The link to the data alarms.
   */
  /*+ href */
  public static final Property href = newProperty(0, "", null);
  /**
   * Remote feed path handed to the device ext on start; changing it while running triggers an
   * unsubscribe of the old href and a subscribe of the new one in changed.
   */
  public String getHref() { return getString(href); }
  public void setHref(String v) { setString(href, v, null); }

  /*
  def:      <code>BAbsTime</code>
    Date/Time of last received alarm.
   */
  /*+ lastReceivedTime */
  public static final Property lastReceivedTime = newProperty(9, BAbsTime.NULL, BFacets.make("showMilliseconds", BBoolean.TRUE));
  /**
   * Stamped with the current time on every processFeed call, even when the feed holds no alarms.
   */
  public BAbsTime getLastReceivedTime() { return (BAbsTime)get(lastReceivedTime); }
  public void setLastReceivedTime(BAbsTime v) { set(lastReceivedTime, v, null); }

  /*
  def:      <code>BObixSubscription</code>
    Subscription detail. readonly
   */
  /*+ subscription */
  public static final Property subscription = newProperty(67, BObixSubscription.unsubscribed, null);
  /**
   * Becomes subscribed only at the end of a successful subscribeOk and returns to unsubscribed in
   * subscribeFail and unsubscribe; stopped reads it to decide whether to unsubscribe.
   */
  public BObixSubscription getSubscription() { return (BObixSubscription)get(subscription); }
  public void setSubscription(BObixSubscription v) { set(subscription, v, null); }

  /*
  def:      <code>StatusValue</code>
    Real-time point status, fault, down, ok, etc.
  */
  /*+ status */
  public static final Property status = newProperty(1, BStatus.down, null);
  /**
   * Becomes ok after subscribeOk, fault in subscribeFail, and down through makeDown in
   * unsubscribe.
   */
  public BStatus getStatus() { return (BStatus)get(status); }
  public void setStatus(BStatus v) { set(status, v, null); }

  /*
  def:      <code>StringDef</code>
    Fault cause for the alarm.
  */
  /*+ faultCause */
  public static final Property faultCause = newProperty(3, "", null);
  /**
   * Holds the cause text from subscribeFail; subscribeOk clears it to an empty string.
   */
  public String getFaultCause() { return getString(faultCause); }
  public void setFaultCause(String v) { setString(faultCause, v, null); }
  
  /*
  def:      <code>BAlarmRecord</code>
    Acknowledges the given alarm on the remote server.
  */
  /*+ ackAlarm */
  public static final Action ackAlarm = newAction(0, new BAlarmRecord(), null);
  /**
   * Returns true only when the record ends up acked after doAckAlarm runs.
   */
  public BBoolean ackAlarm(BAlarmRecord arg) { return (BBoolean)invoke(ackAlarm, arg, null); }
  
////////////////////////////////////////////////////////////////
// BComponent
////////////////////////////////////////////////////////////////
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BObixAlarmImport.class);

  /**
   * Skips the resubscribe while stopped or while decoding, so loading saved values does not
   * trigger subscription traffic; super.changed runs for every property.
   */
  public void changed(Property p, Context cx)
  {
    if (isRunning() && cx != Context.decoding)
      if (p == href)
      {
        getLogger().fine("Alarm subject href changed - " + toPathString());
        // 'unsubscribe' handles our historic href, and 
        // 'subscribe' will properly set our subscription upon success 
        getObixAlarmDeviceExt().unsubscribe(subscribedHref, this, cx);
        getObixAlarmDeviceExt().subscribe(getHref(), this, cx);
      }
    super.changed(p, cx);
  }

  /**
   * The target comes from the record's ackHref facet, which updateAlarm fills from the remote
   * "ack" child. A null response, an error object, a response without an "alarm" child, or an
   * exception each leave the record unacked; otherwise the returned alarm is merged in. The record
   * is routed in every case except a missing ackHref, which returns false at once.
   */
  public BBoolean doAckAlarm(BAlarmRecord alarm)
  {
        
    try
    {
    getLogger().fine("AckAlarm (" + getHref() + ") " + alarm.toSummaryString());
    BString ackRef = (BString)alarm.getAlarmFacet("ackHref");
    if (ackRef == null)
    {
      getLogger().severe("No href for alarm: "+ alarm.toSummaryString());
      return BBoolean.FALSE;
    }
    Uri op = new Uri(ackRef.getString());
    Obj arg = new Obj();
    arg.setIs(new Contract("obix:AlarmAckIn"));
    Str user = new Str();
    user.setName("ackUser");
    user.setStr(alarm.getUser());
    // For a force-clear, both forceCleared and ackUser are set to the client's authenticated user,
    // replacing the record's own user.
    if (alarm.getAlarmFacet("forceCleared") != null)
    {
      getLogger().fine("Attempt to force clear alarm on server");
      Str force = new Str();
      force.setName("forceCleared");
      force.setStr(getObixClient().getAuthUser());
      user.setStr(getObixClient().getAuthUser());
      arg.add(force);
    }
    
    arg.add(user);
    Obj alarmOut = getObixClient().obixInvoke(op, arg);
    if (alarmOut == null)
    {
      getLogger().severe("Empty response for ack: "+ alarm.toSummaryString());
      alarm.setAckState(BAckState.unacked);
    }
    else if (alarmOut.isErr())
    {
      getLogger().severe(alarmOut.toDisplayString());
      alarm.setAckState(BAckState.unacked);
    }
    else
    {
      Obj res = alarmOut.get("alarm");
      if (res == null)
      {
        getLogger().severe("Empty response for ack: "+ alarm.toSummaryString());
        alarm.setAckState(BAckState.unacked);
      }
      else
      {
        // Merges the server's view of the acknowledged alarm, so the final ack state comes from
        // the response rather than being assumed.
        updateAlarm(alarm, res);
      }
    }
    }
    catch (Exception x)
    {
      getLogger().log(Level.SEVERE, "AckAlarm (" + getHref() + ")", x);
      alarm.setAckState(BAckState.unacked);
    }
    
    // Routing here also records failed acknowledgements, since the record was set back to unacked
    // above.
    route(alarm);
    
    return BBoolean.make(alarm.getAckState() == BAckState.acked);
  }

////////////////////////////////////////////////////////////////
// Accessors
////////////////////////////////////////////////////////////////
  
  public Type getDeviceExtType() { return BObixAlarmDeviceExt.TYPE; }
  public Logger getLogger()
  {
    // Both this and getObixClient go through getObixAlarmDeviceExt, so they throw
    // IllegalStateException when no device ext is found among the ancestors.
    return getObixAlarmDeviceExt().getLogger();
  }
    
  public BObixClient getObixClient()
  {
    return getObixAlarmDeviceExt().getObixClient();
  }
  
  /**
   * Walks up the parent chain to the nearest BObixAlarmDeviceExt and caches it; stopped clears the
   * cache so a moved component finds its new ancestor.
   */
  public BObixAlarmDeviceExt getObixAlarmDeviceExt()
  {
    if (deviceExt != null) 
      return deviceExt;
      
    BComplex p = getParent();
    while(p != null)
    {
      if (p instanceof BObixAlarmDeviceExt)
      {
        deviceExt = (BObixAlarmDeviceExt)p;
        return deviceExt;
      }          
      p = p.getParent();
    }      
    throw new IllegalStateException();
  }

  public BObixNetwork getObixNetwork()
  {
    return getObixClient().getObixNetwork();
  }    

  public IFuture post(Action action, BValue arg, Context cx) 
  { 
    // Every posted action runs later on the network's queue; callers receive no future to wait on.
    getObixNetwork().enqueue(new Invocation(this, action, arg, cx)); 
    return null; 
  }

////////////////////////////////////////////////////////////////
// Lifecycle
////////////////////////////////////////////////////////////////
  public void started() throws Exception 
  {
    // Clearing the cached source makes asSource rebuild the ord from the component's current slot
    // path.
    source = null;
    BObixAlarmDeviceExt ext = getObixAlarmDeviceExt();
    if (ext.isAttached()) ext.subscribe(getHref(), this, null);
  }

  public void stopped() throws Exception 
  {
    // Uses subscribedHref, the href in effect at the last successful subscribe, rather than the
    // current href property.
    if (getSubscription().isSubscribed()) getObixAlarmDeviceExt().unsubscribe(subscribedHref, this, null);
    deviceExt = null;
    super.stopped();
  }

///////////////////////////////////////////////////////////////
// BIAlarmSource
///////////////////////////////////////////////////////////////

  protected BOrdList asSource()
  {
    // The ord list is built lazily once and reused until the next start.
    if (source == null)
    {
      source = BOrdList.make(this.getSlotPathOrd());
    }
    return source;
  }
  
  /**
   * Scans every record in the alarm database and returns the first whose href facet equals the
   * given relative href; a null href returns null without opening a connection. Exceptions
   * propagate to the caller.
   */
  protected BAlarmRecord getExistingRecord(String href) throws Exception
  {
    if (href == null) return null;
    try(AlarmDbConnection conn = svc().getAlarmDb().getDbConnection(null))
    {
      try(Cursor<BAlarmRecord> c = conn.scan())
      {
        while(c.next())
        {
          BAlarmRecord rec = (BAlarmRecord)c.get();
          if (href.equals(getHref(rec))) return rec;
        }
      }
    }
    return null;
  }
  protected BOrdList makeSource(BComponent c)
  {
    return BOrdList.make(c.getSlotPathOrd());
  }
  
  /**
   * Each alarm in the feed is turned into a fresh record and matched to a stored record by
   * relative href. Unmatched alarms are routed as new, and matched ones are merged and routed only
   * when not equivalent. An exception stops the rest of the batch, but alarms already routed stay
   * routed.
   */
  protected void processFeed(Obj feed)
  {
    setLastReceivedTime(Clock.time());
    BObixClient client = getObixClient();
    Obj[] alarms = feed.list();
    try
    {
      int len = alarms.length;
      Obj alarm = null;      
      for (int i = 0; i < len; i++)
      {
        alarm = alarms[i];
        BAlarmRecord incoming = makeAlarm(alarm);

        String href = client.getRelativeUri(alarm.getHref()).get();
        BAlarmRecord existing = getExistingRecord(href);
        BString bSrcStation = (BString) incoming.getAlarmFacet("sourceStation");
        String sourceStation;
        
        // Don't process this alarm messages as a "received alarm" if it was generated by this station
	    if (bSrcStation != null && (sourceStation = bSrcStation.getString()).equals(Sys.getStation().getStationName()))
        {
          getLogger().fine("Duplicate alarm: skipping alarm processing for alarm " + alarm.toString()); 
        }        
        else if (existing == null)
        {
          getLogger().fine("Alarm received - " + alarm.toString());
          route(incoming);
        }
        else if (!equivalent(existing, incoming))
        {
          if (shouldRoute(existing, incoming))
          {
            // Merges into a deep copy of the stored record rather than the instance returned by
            // the scan.
            existing = (BAlarmRecord)existing.newCopy(true);
            getLogger().fine("Alarm being updated - " + alarm.toString());
            route(updateAlarm(existing, incoming));
          }
        }

      }
    }
    catch (Exception x)
    {
      getLogger().log(Level.SEVERE, "Receiving alarm event", x);
    }
  }
  
  protected void setSource(BAlarmRecord rec, Obj obj)
    throws Exception
  {
    // sourceName is the client name and this component's name joined by "-"; the obj argument is
    // not used here.
    rec.addAlarmFacet("sourceName", BString.make(getObixClient().getName() + "-" + getName()));
    rec.setSource(asSource());
  }
  
  protected boolean shouldRoute(BAlarmRecord existing, BAlarmRecord incoming)
  {
    // Because this returns true, every non-equivalent update is routed.
    return true; //always route
  }

  protected void subscribeFail(String cause)
  {
    getLogger().severe("Subscribe failure (" + cause + ") " + toPathString());
    setSubscription(BObixSubscription.unsubscribed);
    setStatus(BStatus.fault);
    setFaultCause(cause);
  }
  
  /**
   * Records are matched by href. Open local records missing from the server are closed, records
   * present on both sides are merged and routed when they differ, and remote alarms unknown
   * locally are routed only if open. Example: local {a, b}, remote {b', c open, d closed} closes
   * a, updates b if it changed, routes c and skips d.
   */
  protected void subscribeOk(Obj watchOut)
  {
    try
    {
      // Set first so that the catch block can still unsubscribe this href if reconciliation fails.
      subscribedHref = getHref();
      getLogger().fine("Subscribe success - " + getHref());      
        
      Map<String, BAlarmRecord> existing = getOpenAlarms();
      getLogger().fine("Existing record count = "+ existing.size());
      Map<String, BAlarmRecord> incoming = getAlarms(watchOut);
      getLogger().fine("Incoming record count = "+ incoming.size());
      
      // Update/remove existing alarms
      Iterator<String> i = existing.keySet().iterator();
      String key;
      int closed = 0;
      int updated = 0;
      while(i.hasNext())
      {
        key = i.next();
        BAlarmRecord existingRec = existing.get(key);
        BAlarmRecord remoteRec = incoming.get(key);
        if (remoteRec == null)
        {
          closed++;
          close(existingRec);
          continue;
        }
        
        if (!equivalent(existingRec, remoteRec)) 
        {
          updated++;
          // existingRec is a copy from getOpenAlarms, so merging into it leaves the scanned record
          // as it was.
          route(updateAlarm(existingRec, remoteRec));
        }        
      }
      
      // Insert new alarms
      i = incoming.keySet().iterator();
      int newRecords = 0;
      while(i.hasNext())
      {
        key = i.next();
        if (existing.get(key) == null)
        {
          BAlarmRecord remoteRec = incoming.get(key);
          if (remoteRec.isOpen())
          {
            route(remoteRec);
            newRecords++;
          }
        }
      }
      
      getLogger().fine("Existing records closed = "+ closed);
      getLogger().fine("Existing records updated = "+ updated);
      getLogger().fine("New open records = "+ newRecords);
      
      setSubscription(BObixSubscription.subscribed);
      setStatus(BStatus.ok);
      setFaultCause("");      
    }
    catch (Exception x)
    {
      getLogger().log(Level.SEVERE, "Failure creating subscription", x);
      // On failure the component is marked fault and the device ext is asked to drop the
      // subscription.
      subscribeFail(x.toString());
      getObixAlarmDeviceExt().unsubscribe(subscribedHref, this, null);
    }
  }  
  
  protected void unsubscribe()
  {
    setSubscription(BObixSubscription.unsubscribed);
    // makeDown keeps the other status bits and adds the down bit.
    setStatus(BStatus.makeDown(getStatus(), true));
    if (isRunning()) getLogger().fine("Unsubscribed - " + getHref());
  }
  
  ////////////////////////////////////////////////////////////////
  // Aux
  ////////////////////////////////////////////////////////////////

  private void close(BAlarmRecord rec)
  {
    rec.setAckState(BAckState.acked);
    rec.setAckTime(Clock.time());
    rec.setSourceState(BSourceState.normal);
    route(rec);
  }
  
  /**
   * Null-safe equality: two nulls are equal, and a single null is not.
   */
  private boolean equal(Object o1, Object o2)
  {
    if (o1 == null)
      return o2 == null;

    if (o2 == null)
      return false;

    return o1.equals(o2);    
  }
  
  /**
   * Ack state is not compared. The alarm data counts as the same when merging remote's facets onto
   * local's leaves local's facets unchanged. Example: local {msgText: Hi} and remote {msgText: Hi,
   * x: 1} merge to a set containing x, so the records are not equivalent. Keys found only in local
   * are ignored.
   */
  private boolean equivalent(BAlarmRecord local, BAlarmRecord remote)
  {
    if (!local.getTimestamp().equals(remote.getTimestamp()))
      return false;

    if (local.getAckRequired() != remote.getAckRequired()) 
      return false;
    
    if (!local.getSourceState().equals(remote.getSourceState())) 
      return false;
    
    if (!local.getNormalTime().equals(remote.getNormalTime())) 
      return false;

    if (!local.getAckTime().equals(remote.getAckTime())) 
      return false;  
    
    if (!equal(local.getUser(), remote.getUser())) 
      return false;
    
    BFacets tmp = BFacets.make(local.getAlarmData(), remote.getAlarmData());
    return local.getAlarmData().equals(tmp);
  }
  
  private Map<String, BAlarmRecord> getAlarms(Obj feed)
  {
    // Iterates backwards, so when two alarms share an href the earlier one in the list overwrites
    // the later and is kept. Example: [A(h1), B(h1)] puts B, then A.
    TreeMap<String, BAlarmRecord> ret = new TreeMap<String, BAlarmRecord>();
    Obj[] alarms = feed.list();
    int i = alarms.length;
    while(--i >= 0)
    {
      BAlarmRecord rec = makeAlarm(alarms[i]);
      ret.put(getHref(rec), rec);
    }
    
    return ret;
  }
  
  private String getHref(BAlarmRecord rec) 
  { 
    BString ret = (BString)rec.getAlarmFacet("href");
    if (ret != null) return ret.getString();
    return null;
  }
  
  /**
   * Only records for this component's source ord that are still open, stored as deep copies keyed
   * by their href facet.
   */
  private Map<String, BAlarmRecord> getOpenAlarms()
    throws Exception
  {
    TreeMap<String, BAlarmRecord> ret = new TreeMap<String, BAlarmRecord>();
    
    try(AlarmDbConnection conn = svc().getAlarmDb().getDbConnection(null))
    {
      try(Cursor<BAlarmRecord> c = conn.getAlarmsForSource(asSource()))
      {
        BAlarmRecord rec = null;
        while(c.next())
        {
          rec = (BAlarmRecord)c.get();
          if (rec.isOpen()) ret.put(getHref(rec), (BAlarmRecord)rec.newCopy(true));
        }
      }
    }
    
    return ret;
  }
  
  private String getVal(Obj obj)
  {
    // Values use their encoded form, refs their toString, and anything else its display string.
    if (obj.isVal())
      return ((Val)obj).encodeVal();
    else if (obj.isRef())
      return obj.toString();
    else
      return obj.toDisplayString();
  }

  private BAlarmRecord makeAlarm(Obj obj)
  {
    // Starts with a random UUID, which a niagara-uuid child can replace during updateAlarm.
    BAlarmRecord ret = new BAlarmRecord(BUuid.make());
    return updateAlarm(ret, obj);
  }
  
  static Uri ACK_ALARM = new Uri("obix:AckAlarm");
  static Uri STATEFUL_ALARM = new Uri("obix:StatefulAlarm");
  
  private void route(BAlarmRecord alarm)
  {
    if (alarm == null)
      return;
      
    svc().routeAlarm(alarm);
  }
  
  private BAlarmService svc()
  {
    // One cached service is shared by all instances; a new lookup happens only when it is absent
    // or not running. If the lookup fails, the error is logged and the previous cached value is
    // returned, which may be null.
    if (service != null && service.isRunning())
      return service;

    try
    {
      service = (BAlarmService)Sys.getService(BAlarmService.TYPE);
    }
    catch(ServiceNotFoundException e)
    {
      getLogger().log(Level.SEVERE, "Cannot find AlarmService", e);
    }

    return service;
  }
  
  /**
   * Copies each field from remote when it differs, including ack state, which equivalent does not
   * compare; alarm data is merged rather than replaced.
   */
  private BAlarmRecord updateAlarm(BAlarmRecord local, BAlarmRecord remote)
  {
    if (local.getAckRequired() != remote.getAckRequired())
      local.setAckRequired(remote.getAckRequired());
      
    if (!local.getAckTime().equals(remote.getAckTime()))
      local.setAckTime(remote.getAckTime());

    if (!local.getAckState().equals(remote.getAckState()))
      local.setAckState(remote.getAckState());

    if (!local.getNormalTime().equals(remote.getNormalTime()))
      local.setNormalTime(remote.getNormalTime());

    if (!local.getSourceState().equals(remote.getSourceState()))
      local.setSourceState(remote.getSourceState());
  
    if (!local.getTimestamp().equals(remote.getTimestamp()))
      local.setTimestamp(remote.getTimestamp());
    
    if (!equal(local.getUser(), remote.getUser()))
      local.setUser(remote.getUser());
      
    local.setAlarmData(BFacets.make(local.getAlarmData(), remote.getAlarmData()));
    
    return local;
  }
  
  /**
   * Contract-based defaults are set first and child elements are applied afterwards, so children
   * can override them. A normalTimestamp abstime forces the normal source state, and a positive
   * ackTimestamp forces acked. Example: a StatefulAlarm whose toState is fault but which has a
   * normalTimestamp ends up normal.
   */
  private BAlarmRecord updateAlarm(BAlarmRecord rec, Obj obj)
  {
    BObixClient clnt = getObixClient();

    rec.addAlarmFacet("href", BString.make(clnt.getRelativeUri(obj.getHref()).get()));

    // A failure while setting the source is printed and the rest of the conversion still runs.
    try { setSource(rec, obj); } catch(Exception e) { e.printStackTrace(); }

    if (obj.getDisplay() != null)
        rec.addAlarmFacet("msgText", BString.make(obj.getDisplay()));


    rec.setAlarmClass(getAlarmClass());
    if (obj.is(ACK_ALARM))
    {
      rec.setAckRequired(true);
      rec.setAckState(BAckState.unacked);
    }
    else
    {
      rec.setAckRequired(false);
    }

    if (obj.is(STATEFUL_ALARM))
    {
      if (obj.get("forceCleared") != null)
      {
        rec.setSourceState(BSourceState.normal);
      }
      else if ("fault".equals(Objects.toString(obj.get("toState"))))
      {
        rec.setSourceState(BSourceState.fault);
      }
      else
      {
        rec.setSourceState(BSourceState.offnormal);
      }
    }
    else
    {
      rec.setSourceState(BSourceState.normal);
    }

    rec.addAlarmFacet("feedName", BString.make(getName()));

    Obj[] kids = obj.list();
    int i = kids.length;
    String name;
    while(--i >= 0)
    {
      name = kids[i].getName();

      // Null children are skipped, leaving any earlier value in place.
      if (kids[i].isNull()) continue;

      if (name.equals("timestamp"))
      {
        if (kids[i].isAbstime())
        {
          long millis = ((Abstime)kids[i]).getMillis();
          rec.setTimestamp(BAbsTime.make(millis));
        }
        else
          rec.addAlarmFacet("timestamp", BString.make(getVal(kids[i])));
      }
      else if (name.equals("normalTimestamp"))
      {
        if (kids[i].isAbstime())
        {
          long millis = ((Abstime)kids[i]).getMillis();
          rec.setNormalTime(BAbsTime.make(millis));
          rec.setSourceState(BSourceState.normal);
        }
        else
          rec.addAlarmFacet("normalTimestamp", BString.make(getVal(kids[i])));
      }
      else if (name.equals("ackTimestamp"))
      {
        if (kids[i].isAbstime())
        {
          long millis = ((Abstime)kids[i]).getMillis();
          // An ackTimestamp of zero or less leaves the ack fields as the contract defaults set
          // them.
          if (millis > 0L)
          {
            rec.setAckTime(BAbsTime.make(millis));
            rec.setAckState(BAckState.acked);
          }
        }
        else
          rec.addAlarmFacet("ackTimestamp", BString.make(getVal(kids[i])));
      }
      else if (name.equals("ackUser"))
        rec.setUser(getVal(kids[i]));
      else if (name.equals("ack"))
        rec.addAlarmFacet("ackHref", BString.make(clnt.getRelativeUri(kids[i].getHref()).get()));
      else if (name.equals("niagara-uuid") && kids[i].isStr())
        rec.setUuid(BUuid.make(((Str)kids[i]).getStr()));
      else if (name.equals("notificationClass"))
      {
        String acName = getVal(kids[i]);
        BAlarmClass ac = svc().lookupAlarmClass(acName);
        // When the named class cannot be found, the lookup yields defaultAlarmClass; in that case
        // the class already taken from the property is kept instead of the unresolved name.
        if (ac.getName().equals("defaultAlarmClass") && !acName.equals("defaultAlarmClass"))
        {
          // we cannot look up the one we want.. do not overwrite defaultAlarmClass override
          continue; 
        }
        else
          rec.setAlarmClass(acName);
      }
      else
        rec.addAlarmFacet(SlotPath.escape(name), BString.make(getVal(kids[i])));
    }
    return rec;
  }
  
  ////////////////////////////////////////////////////////////////
  // Attributes
  ////////////////////////////////////////////////////////////////
  
  private BObixAlarmDeviceExt deviceExt = null;
  /**
   * Static, so every instance in the station shares it through svc.
   */
  private static BAlarmService service = null;
  private BOrdList source = null;
  /**
   * Href of the last successful subscription, used for later unsubscribes after href has changed.
   */
  protected String subscribedHref = null;

}
