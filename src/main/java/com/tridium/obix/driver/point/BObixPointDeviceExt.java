package com.tridium.obix.driver.point;

import com.tridium.obix.driver.util.BObixSubscription;
import com.tridium.util.ComponentTreeCursor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.control.BControlPoint;
import javax.baja.driver.point.BPointDeviceExt;
import javax.baja.naming.BOrd;
import javax.baja.obix.driver.BObixClient;
import javax.baja.obix.driver.BObixNetwork;
import javax.baja.spy.SpyWriter;
import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BFacets;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BValue;
import javax.baja.sys.BasicContext;
import javax.baja.sys.Clock;
import javax.baja.sys.Context;
import javax.baja.sys.LocalizableRuntimeException;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.IFuture;
import javax.baja.util.Invocation;

import obix.List;
import obix.Obj;
import obix.Op;
import obix.Uri;
import obix.io.ObixEncoder;
import obix.net.BatchIn;
import obix.net.ErrException;
import obix.net.ObixSession;
import obix.net.SessionWatch;
import obix.net.WatchListener;

/**
 * BObixPointDeviceExt manages the device protocol and subscription
 * session for an ObixPointFolder.
 *
 */
public class BObixPointDeviceExt extends BPointDeviceExt implements WatchListener
{

/*-
 class BObixPointDeviceExt
 {
   properties
   {
     watchInterval: BRelTime = BRelTime.make(2000) default { showMilliseconds = true}
     watchUri: BString = ""
     debugWatch: BBoolean = false
   }
   actions
   {
     getClient(): BOrd; When invoked, this will communicate with the remote server to resolve and view the client station when displayed in an ORD substitution.
     read(): void
     submitPointDiscoveryJob(): BOrd Creates a job to discover points with the obix server. Once it is run, the resulting pointFolder, referenced by the returned ord, will contain the discovered points.
     subscribe(): void
     refreshWatch(): void
     forceUpdate(): void
     write(): void
   }
   topics
   {
   }
 }
 */

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
/*@ $com.tridium.obix.driver.point.BObixPointDeviceExt(1713719873)1.0$ @*/

//region Property "watchInterval"

  /**
   * Slot for the watchInterval property.
   * @see com.tridium.obix.driver.point.BObixPointDeviceExt#getWatchInterval
   * @see com.tridium.obix.driver.point.BObixPointDeviceExt#setWatchInterval
   */
  public static final Property watchInterval = newProperty(0, BRelTime.make(2000), BFacets.make("showMilliseconds", BBoolean.TRUE));

  /**
   *  * Get the watchInterval property.
   * @see com.tridium.obix.driver.point.BObixPointDeviceExt#watchInterval
   */
  public BRelTime getWatchInterval() { return (BRelTime)get(watchInterval); }

  /**
   * Set the watchInterval property.
   * @see com.tridium.obix.driver.point.BObixPointDeviceExt#watchInterval
   */
  public void setWatchInterval(BRelTime v) { set(watchInterval, v, null); }

//endregion Property "watchInterval"

//region Property "watchUri"

  /**
   * Slot for the watchUri property.
   * @see com.tridium.obix.driver.point.BObixPointDeviceExt#getWatchUri
   * @see com.tridium.obix.driver.point.BObixPointDeviceExt#setWatchUri
   */
  public static final Property watchUri = newProperty(1, "", null);

  /**
   *  * Get the watchUri property.
   * @see com.tridium.obix.driver.point.BObixPointDeviceExt#watchUri
   */
  public String getWatchUri() { return getString(watchUri); }

  /**
   * Set the watchUri property.
   * @see com.tridium.obix.driver.point.BObixPointDeviceExt#watchUri
   */
  public void setWatchUri(String v) { setString(watchUri, v, null); }

//endregion Property "watchUri"

//region Property "debugWatch"

  /**
   * Slot for the debugWatch property.
   * @see com.tridium.obix.driver.point.BObixPointDeviceExt#getDebugWatch
   * @see com.tridium.obix.driver.point.BObixPointDeviceExt#setDebugWatch
   */
  public static final Property debugWatch = newProperty(0, false, null);

  /**
   *  * Get the debugWatch property.
   * @see com.tridium.obix.driver.point.BObixPointDeviceExt#debugWatch
   */
  public boolean getDebugWatch() { return getBoolean(debugWatch); }

  /**
   * Set the debugWatch property.
   * @see com.tridium.obix.driver.point.BObixPointDeviceExt#debugWatch
   */
  public void setDebugWatch(boolean v) { setBoolean(debugWatch, v, null); }

//endregion Property "debugWatch"

//region Action "getClient"

  /**
   * Slot for the getClient action.
   * When invoked, this will communicate with the remote server to resolve and view the client station when displayed in an ORD substitution.
   * @see com.tridium.obix.driver.point.BObixPointDeviceExt#getClient()
   */
  public static final Action getClient = newAction(4, null);

  /**
   * When invoked, this will communicate with the remote server to resolve and view the client station when displayed in an ORD substitution.
   * @see com.tridium.obix.driver.point.BObixPointDeviceExt#getClient
   */
  public BOrd getClient() { return (BOrd)invoke(getClient, null, null); }

//endregion Action "getClient"

//region Action "read"

  /**
   * Slot for the read action.
   * @see com.tridium.obix.driver.point.BObixPointDeviceExt#read()
   */
  public static final Action read = newAction(20, null);

  /**
   * @see com.tridium.obix.driver.point.BObixPointDeviceExt#read
   */
  public void read() { invoke(read, null, null); }

//endregion Action "read"

//region Action "submitPointDiscoveryJob"

  /**
   * Slot for the submitPointDiscoveryJob action.
   * Creates a job to discover points with the obix server. Once it is run, the resulting pointFolder, referenced by the returned ord, will contain the discovered points.
   * @see com.tridium.obix.driver.point.BObixPointDeviceExt#submitPointDiscoveryJob()
   */
  public static final Action submitPointDiscoveryJob = newAction(4, null);

  /**
   * Creates a job to discover points with the obix server. Once it is run, the resulting pointFolder, referenced by the returned ord, will contain the discovered points.
   * @see com.tridium.obix.driver.point.BObixPointDeviceExt#submitPointDiscoveryJob
   */
  public BOrd submitPointDiscoveryJob() { return (BOrd)invoke(submitPointDiscoveryJob, null, null); }

//endregion Action "submitPointDiscoveryJob"

//region Action "subscribe"

  /**
   * Slot for the subscribe action.
   * @see com.tridium.obix.driver.point.BObixPointDeviceExt#subscribe()
   */
  public static final Action subscribe = newAction(20, null);

  /**
   * @see com.tridium.obix.driver.point.BObixPointDeviceExt#subscribe
   */
  public void subscribe() { invoke(subscribe, null, null); }

//endregion Action "subscribe"

//region Action "refreshWatch"

  /**
   * Slot for the refreshWatch action.
   * @see com.tridium.obix.driver.point.BObixPointDeviceExt#refreshWatch()
   */
  public static final Action refreshWatch = newAction(16, null);

  /**
   * @see com.tridium.obix.driver.point.BObixPointDeviceExt#refreshWatch
   */
  public void refreshWatch() { invoke(refreshWatch, null, null); }

//endregion Action "refreshWatch"

//region Action "forceUpdate"

  /**
   * Slot for the forceUpdate action.
   * @see com.tridium.obix.driver.point.BObixPointDeviceExt#forceUpdate()
   */
  public static final Action forceUpdate = newAction(24, null);

  /**
   * @see com.tridium.obix.driver.point.BObixPointDeviceExt#forceUpdate
   */
  public void forceUpdate() { invoke(forceUpdate, null, null); }

//endregion Action "forceUpdate"

//region Action "write"

  /**
   * Slot for the write action.
   * @see com.tridium.obix.driver.point.BObixPointDeviceExt#write()
   */
  public static final Action write = newAction(20, null);

  /**
   * @see com.tridium.obix.driver.point.BObixPointDeviceExt#write
   */
  public void write() { invoke(write, null, null); }

//endregion Action "write"

//region Type

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BObixPointDeviceExt.class);

//endregion Type

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  public static final double REFRESH_SAFETY_FACTOR = 0.75;

  /**
   * Attached when connected to remote obix network.
   */
  public void attach()
  {
    // Refresh period is taken from the points' stale times before subscribe runs, because
    // performSubscribe schedules the refresh ticket with the current period.
    updateRefreshPeriod();
    // attached must be set before the actions are posted, since doRead, doSubscribe and doWrite
    // all return without work while it is false.
    attached = true;
    subscribe();
    read();
    write();
  }

  /**
   * Whenever a property of this class is changed,
   * this method will be called with that property.
   */
  public void changed(Property p, Context cx)
  {
    super.changed(p, cx);
    // Property changes made before start or after stop are stored but not pushed to the watch.
    if (!isRunning()) return;

    if (p.equals(watchInterval))
    {
      try
      {
        // apply the new interval to the current watch
        synchronized (mutexWatch)
        {
          if (watch != null)
          {
            long millis = getWatchInterval().getMillis();
            long lease = watch.getLease();
            // The lease is at least twice the poll interval and at least the server's current
            // lease plus the client's safety margin. For example, a 2000 ms interval with a 60000
            // ms lease and a 10000 ms margin gives max(4000, 70000) = 70000 ms.
            long safeLease =
                  Math.max(millis * 2, lease + getObixClient().getWatchSafetyFactor().getMillis());
            watch.setLease(safeLease);
            watch.setPollPeriod(millis);
          }
        }
      }
      catch (Exception e)
      {
        // Any failure applying the interval, including a failure from the server, is reported as
        // an invalid interval.
        throw new LocalizableRuntimeException("obix", "Invalid watch interval:" + getWatchInterval(), e);
      }
    }
  }

//////////////////////////////////////////////////////////////////////
// WatchListener
//////////////////////////////////////////////////////////////////////

  /**
   * Callback when a subscribed value has changed
   */
  public void changed(Obj obj)
  {
    debug(obj);
    Uri uri = obj.getHref();
    if (uri == null) return;
    String href = uri.get();

    // Find the extension associated with this href.
    // If found, then notify it
    BObixProxyExt ext = subscriptions.get(href);
    // Updates for hrefs with no mapped extension are logged and dropped, but still count as proof
    // the server is alive.
    if (ext != null)
    {
      ext.readOk(obj);
    }
    else
    {
      getLogger().info("No recipient for " + href + "(" + obj.toDisplayString() + ")");
    }
    // Each watch update counts as a successful contact with the server.
    getObixClient().pingOk();
  }

  /**
   * Callback when the watch session closes
   */
  public void closed(SessionWatch toClose)
  {
    // The href is read before taking the lock so the log line is available whichever branch runs.
    String watchHref = (toClose != null ? toClose.getWatchObj().getHref().get() : "null");
    synchronized (mutexWatch)
    {

      // failing to check identity on toClose may result in stale closed()
      // callbacks bringing down a created, but not registered watch,
      if (toClose == watch)
      {
        watch = null;
        setWatchUri("");
        getLogger().info("Watch closed " + watchHref + " on " + thd());
        BObixClient client = getObixClient();
        // The client is pinged first so its state reflects whether the server is still reachable;
        // re-attaching only happens while the client is engaged.
        client.doPing();
        if (client.getState().isEngaged())
        {
          // The subscribed extensions are copied before detach() clears subscriptions. They are
          // then queued as pending so attach() re-adds them all to a new watch; plain detach()
          // would otherwise discard them.
          ArrayList<BObixProxyExt> tmp = new ArrayList<BObixProxyExt>(subscriptions.values());
          detach();
          synchronized (mutexSubscribe)
          {
            Iterator<BObixProxyExt> it = tmp.iterator();
            while (it.hasNext()) it.next().setSubscription(BObixSubscription.pending);
            pendingSubscribe.addAll(tmp);
          }
          attach();
        }
      }
      else
      {
        getLogger().warning("Unknown watch closed " + watchHref);
      }
    }
  }

//////////////////////////////////////////////////////////////////////
// Subscription
//////////////////////////////////////////////////////////////////////

  /**
   * Detach when disconnected from remote obix network.
   * Pending subscriptions are discarded.
   */
  public void detach()
  {
    detach(false);
  }

  /**
   * Detach when disconnected from remote obix network.
   *
   */
  public void detach(boolean keepSubs)
  {
    if (sublog.isLoggable(Level.FINE))
    {
      sublog.log(Level.FINE,
                 "detach(" + keepSubs + ") on Points in " + getObixClient() + ":: kill watch " + watch,
                 getSubDebug() ? new Throwable() : null);
    }

    synchronized (mutexSubscribe)
    {
      // With keepSubs, current subscriptions are moved back to pending so they resubscribe on the
      // next attach; otherwise everything queued is discarded.
      if (keepSubs)
      {
        // Add currently subscribed BObixProxyExts to pending subscriptions and set their subscription state to pending.
        // This is so BObixProxyExts resubscribe when reattached.
        ArrayList<BObixProxyExt> tmp = new ArrayList<BObixProxyExt>(subscriptions.values());
        Iterator<BObixProxyExt> it = tmp.iterator();
        while (it.hasNext())
        {
          BObixProxyExt proxyExt = it.next();
          proxyExt.setSubscription(BObixSubscription.pending);
        }
        pendingSubscribe.addAll(tmp);
      }
      else
      {
        pendingSubscribe.clear();
      }
    }

    // Clearing subscriptions here is not under mutexSubscribe; the map is itself synchronized.
    subscriptions.clear();
    synchronized (mutexRead)
    {
      pendingRead.clear();
    }

    synchronized (mutexWatch)
    {
      if (watch != null)
      {
        watch.delete();
        watch = null;
        refreshTicket.cancel();
        // Reset to the one-hour ceiling so that updateRefreshPeriod, which only ever lowers the
        // period, starts again from the maximum.
        refreshPeriod = 60 * 60 * 1000; // 1 hour max
        setWatchUri("");
      }
    }

    attached = false;
  }

//////////////////////////////////////////////////////////////////////
// Operations
//////////////////////////////////////////////////////////////////////

  /**
   * Dump the lists of subs and pending subs, etc.
   */
  public void doDumpSubs()
  {
    doDumpSubs(null, null);
  }


   /**
   * Dump the sub pending lists & subscriptions to stdout
   */
  void doPrintSubs()
  {
    synchronized (mutexSubscribe)
    {
      System.out.println("pendingSubscribe:"+pendingSubscribe.size());
      Iterator<BObixProxyExt> it = pendingSubscribe.iterator();
      while(it.hasNext()) System.out.println(it.next());
    }
    synchronized (mutexUnsubscribe)
    {
      System.out.println("pendingUnsubscribe:"+pendingUnsubscribe.size());
      Iterator<BObixProxyExt> it = pendingUnsubscribe.values().iterator();
      while(it.hasNext()) System.out.println(it.next());
    }
    synchronized (mutexRead)
    {
      System.out.println("pendingRead:"+pendingRead.size());
      Iterator<BObixProxyExt> it = pendingRead.values().iterator();
      while(it.hasNext()) System.out.println(it.next());
    }
    synchronized (mutexWrite)
    {
      System.out.println("pendingWrite:"+pendingWrite.size());
      Iterator<BObixProxyExt> it = pendingWrite.values().iterator();
      while(it.hasNext()) System.out.println(it.next());
    }
    synchronized (subscriptions)
    {

      System.out.println("subscriptions:"+subscriptions.size());
      Iterator<String> it = subscriptions.keySet().iterator();

      while(it.hasNext()) {
        String k = it.next();
        BObixProxyExt v = subscriptions.get(k);
        System.out.println(k+"->"+v.toPathString());
      }
    }
  }

  /**
   * Verify all child proxy ext points are in pendingSubscribe & subscriptions list.
   * Fix any descrepancies.
   */
  public void doVerifyPoints()
  {
    if (!isRunning()) return;
    BControlPoint[] pts = getPoints();
    int unsubCnt = 0, subCnt = 0, ptSubNotInSubsCnt = 0, ptSubNotInWatchCnt = 0;
    sublog.info("Verifying Points in subscription vs watch");

    // Attached without a watch means the watch was lost. Passing null to closed() matches the null
    // watch and runs the full detach and reattach.
    if (attached && watch == null)
    {
      // must currently be in the middle of closed() cb.
      // construct from scratch
      sublog.info("Watch is null, reattach");
      getObixClient().ping();
      closed((SessionWatch) null);
      return;
    }

    for (int i=0; i<pts.length; i++)
    {
      BObixProxyExt px = (BObixProxyExt)pts[i].getProxyExt();
      if (px.getSubscription().isSubscribed())
      {
        subCnt++;
        // is it registered in subscriptions list?
        if (subscriptions.get(px.getHref()) == null)
        {
          ptSubNotInSubsCnt++;
          sublog.info(px.toPathString()+" subscribed but not in subscriptions list - resubscribing");
          // Points are resubscribed with a distinct context so these requests can be told apart in
          // the subscription trace.
          subscribe(px, verifyPtsSubsCx);
        }

        // is it in the server watch?
        Obj o = null;
        try
        {
          // A lookup failure is treated the same as the href being absent from the watch.
          o = watch.get(new Uri(px.getHref()));
        }
        catch (Exception ex) {}
        if (o == null)
        {
          ptSubNotInWatchCnt++;
          sublog.info(px.toPathString()+" subscribed but not in watch - resubscribing");
          subscribe(px, verifyPtsWatchCx);
        }
      }
      else
        unsubCnt++;
    }
    sublog.info("Verified proxy point subscriptions: subCnt="+subCnt+"; unsubCnt="+unsubCnt+"; ptSubNotInSubsCnt="+ptSubNotInSubsCnt+"; ptSubNotInWatchCnt="+ptSubNotInWatchCnt);
  }

  /**
   * Get the client object associated with this network.
   */
  public BOrd doGetClient()
  {
    return getObixClient().getSlotPathOrd();
  }

  /**
   * Private worker for read action.
   * This will read all the href updates and update any PROXY extensions.
   */
  public void doRead()
  {
    synchronized (mutexRead)
    {
      // The reading flag keeps only one read pass running at a time; a concurrent request just
      // leaves its entries queued.
      if (reading) return;
      if (!isRunning()) return;
      if (!attached) return;
      reading = true;
    }

    // read stuff
    try
    {
      performRead();
    }
    finally
    {
      // Any reads queued while this pass ran are picked up by posting another read action rather
      // than looping here.
      reading = false;
      if (pendingRead.size() > 0) read();
    }
  }

  public BOrd doSubmitPointDiscoveryJob (Context cx)
  {
    BObixClient client = getObixClient();
    // Discovery always starts from the client's lobby.
    BObixPointDiscoveryJob job = new BObixPointDiscoveryJob(this, client.get("lobby"));

    return job.submit(cx);
  }

  /**
   * Private worker for subscribe action.
   * This will do a masthead attempt to add all the new href subscriptions.
   */
  public void doSubscribe()
  {
    if (sublog.isLoggable(Level.FINE))
      System.out.println("ds+:"+subscribing+"\t"+pendingSubscribe.size()+"\t"+pendingUnsubscribe.size()+"\t"+subscriptions.size()+"\t"+thd());

    synchronized (mutexSubscribe)
    {
      // Only one subscribe pass runs at a time; other requests stay queued and are caught by the
      // re-post in the finally block.
      if (subscribing) return;
      if (!isRunning()) return;
      if (!attached)
      {
        if (sublog.isLoggable(Level.FINE)) sublog.fine("Posting device ping to fix attach flag...");
        // When not attached, a ping is posted instead of subscribing, so a successful ping can
        // re-attach and drain the queue.
        getObixClient().ping();
        return;
      }
      subscribing = true;
    }

    if (sublog.isLoggable(Level.FINE))
      System.out.println(" doSubscribe: perform");

    // subscribe stuff
    try
    {  
      // Unsubscribes run before subscribes, so an href freed by one extension can be taken by
      // another in the same pass.
      performUnsubscribe();
      performSubscribe();
    }
    finally
    {
      if (sublog.isLoggable(Level.FINE))
        System.out.println("doSubscribe: in finally, clear subscribing");
      boolean sub = false;
      synchronized (mutexSubscribe)
      {
        subscribing = false;
        if (pendingSubscribe.size() > 0) sub = true;
      }
      synchronized (mutexUnsubscribe)
      {
        if (pendingUnsubscribe.size() > 0) sub = true;
      }
      // Anything queued during this pass triggers a further subscribe action instead of being
      // lost.
      if (sub) subscribe();
      if (sublog.isLoggable(Level.FINE))
        System.out.println("ds-:"+subscribing+"\t"+pendingSubscribe.size()+"\t"+pendingUnsubscribe.size()+"\t"+subscriptions.size()+"\t"+thd());
    }
  }

  /**
   * Private work for forceUpdate action.
   * This will force an update on every proxy extension below this ext.
   */
  public void doForceUpdate()
  {
    ComponentTreeCursor cur = new ComponentTreeCursor(this, null);
    while(cur.next(BObixProxyExt.class))
    {
      BObixProxyExt ext = (BObixProxyExt)cur.get();
      ext.doForceUpdate();
    }
  }

  /**
   * Private work for the refreshWatch action.
   * This will poll the Watch to keep it alive.
   */
  public void doRefreshWatch()
  {
    synchronized (mutexWatch)
    {
      int subsize = subscriptions.size(); // num points the driver thinks it is subscribed to
      int watchsize = watch != null ? watch.size() : 0;
      // A size mismatch between the local map and the server watch triggers a full verify; a null
      // watch counts as size 0.
      if (subsize != watchsize)
      {
        sublog.warning("Subscription size (" + subsize + ") does not match expected watch size (" + watchsize + ")!");
        doVerifyPoints();
      }

      if (watch != null)
      {
        try
        {
          if (getLogger().isLoggable(Level.FINE))
          {
            getLogger().fine("refreshWatch! "+Clock.time().toString(BFacets.make("showSeconds", BBoolean.TRUE)));
          }
          watch.pollRefresh();

          // find the smallest stale time, and adjust our refresh ticket
          if (subscriptions.size() > 0)
          {
            long millis = Long.MAX_VALUE;
            Iterator<BObixProxyExt> it = subscriptions.values().iterator();
            while(it.hasNext())
            {
              long ms = (it.next()).getTuningPolicy().getStaleTime().getMillis();
              // Zero or negative stale times mean no stale check and are ignored. If no point has
              // one, periodic refresh stops.
              if (ms > 0 && ms < millis) millis = ms;
            }
            if (millis == Long.MAX_VALUE)
            {
              refreshTicket.cancel();
            }
            else if ((long)(millis * REFRESH_SAFETY_FACTOR) > refreshPeriod)
            {
              refreshPeriod = (long)(millis * REFRESH_SAFETY_FACTOR);
              scheduleRefresh();
            }
          }
        }
        catch (Exception e)
        {
          getLogger().log(Level.INFO, "Watch Poll Refresh failed on " + this + " in " + getObixClient(), e);
        }
      }
    }
  }

  /**
   * Private worker for write action.
   * This will write all the queued up point value changes.
   */
  public void doWrite()
  {
    if (!isRunning()) return;
    if (!attached) return;
    try
    {
      performWrite();
    }
    finally
    {
      // Writes queued during this pass are handled by posting another write action.
      if (pendingWrite.size() > 0) write();
    }
  }

//////////////////////////////////////////////////////////////////////
// Callbacks
//////////////////////////////////////////////////////////////////////

  /**
   * Get the device type, which must be type BObixClient.
   */
  public Type getDeviceType() { return BObixClient.TYPE; }

  /**
   * Get the OBIX Client.
   */
  public BObixClient getObixClient() { return (BObixClient)getParent(); }

  /**
   * Get the OBIX Network.
   */
  public BObixNetwork getObixNetwork() { return getObixClient().getObixNetwork(); }

  /**
   * Get Logger used to post errors to
   */
  public Logger getLogger()
  {
    if (log == null)
    {
      try
      {
         // Derives a "-Points" child logger from the client's logger and falls back to the client
         // logger itself if that fails. The result is cached after the first call.
         log = Logger.getLogger(getObixClient().getLogger().getName() + "-Points");
      }
      catch (Exception x)
      {
        log = getObixClient().getLogger();
      }
    }
    return log;
  }

  /**
   * Get type for child default pointFolder.
   */
  public Type getPointFolderType()  { return BObixPointFolder.TYPE; }

  /**
   * Get type for proxy extensions added to points.
   */
  public Type getProxyExtType() { return BObixProxyExt.TYPE; }

  /**
   * Subscription Logger used to post subscription errors to
   */
  Logger getSubLogger(){return sublog;}

//////////////////////////////////////////////////////////////////////
// Async Methods
//////////////////////////////////////////////////////////////////////

  /**
   * Post an action to be executed on the main station worker thread.
   */
  public IFuture post(Action a, BValue arg, Context cx)
  {
    if (sublog.isLoggable(Level.FINE) && !thd().startsWith("Poll"))
      System.out.println("### post("+a+") on "+thd());

    // All actions run on the network's queue, not the caller's thread. The returned future is
    // always null, so callers cannot wait for completion.
    getObixNetwork().enqueue(new Invocation(this, a, arg, cx));
    return null;  // we don't care of its a good or failed post
  }

  /**
   * Post read(href) for the specified proxy extension.
   */
  public void read(BObixProxyExt ext)
  {
    synchronized (mutexRead)
    {
      // Pending reads are keyed by href, so a second request for the same href before the pass
      // runs replaces the first ext.
      pendingRead.put(ext.getHref(), ext);
    }
    read();
  }

  /**
   * Post subscribe(href) for the specified proxy extension.
   */
  public void subscribe(BObixProxyExt ext, Context cx)
  {
    if (sublog.isLoggable(Level.FINE))
      System.out.println("s1+:"+subscribing+"\t"+pendingSubscribe.size()+"\t"+pendingUnsubscribe.size()+"\t"+subscriptions.size()+"\t"+thd()+"\t"+ext.toPathString()+"\t"+cx);

    // The period can only shrink here; the refresh ticket is rescheduled with it on the next
    // subscribe pass.
    updateRefreshPeriod(ext.getTuningPolicy().getStaleTime());

    synchronized (mutexSubscribe)
    {
      pendingSubscribe.add(ext);
    }

    subscribe();
    if (sublog.isLoggable(Level.FINE))
      System.out.println("s1-:"+subscribing+"\t"+pendingSubscribe.size()+"\t"+pendingUnsubscribe.size()+"\t"+subscriptions.size()+"\t"+thd());
  }

  /**
   * Post unsubscribe for the specified proxy extension.
   */
  public void unsubscribe(String href, BObixProxyExt ext, Context cx)
  {
    if (sublog.isLoggable(Level.FINE))
      System.out.println("u1+:"+subscribing+"\t"+pendingSubscribe.size()+"\t"+pendingUnsubscribe.size()+"\t"+subscriptions.size()+"\t"+thd());

    synchronized (mutexUnsubscribe)
    {
      // Keyed by href; the ext is kept so performUnsubscribe can check it is still the subscribed
      // one.
      pendingUnsubscribe.put(href, ext);
    }
    subscribe();
    if (sublog.isLoggable(Level.FINE))
      System.out.println("u1-:"+subscribing+"\t"+pendingSubscribe.size()+"\t"+pendingUnsubscribe.size()+"\t"+subscriptions.size()+"\t"+thd());
  }

  /**
   * Update refreshPeriod to the minimum stale time of all points.
   */
  private void updateRefreshPeriod()
  {
    BControlPoint[] pts = getPoints();
    // Starts at one hour, so the result never exceeds that ceiling. Points with a zero stale time
    // mean no stale check and are skipped here.
    long millis = 60 * 60 * 1000; // 1 hour
    for(int i=0; i<pts.length; i++)
    {
      BObixProxyExt ext = (BObixProxyExt)pts[i].getProxyExt();
      long ptMillis = ext.getTuningPolicy().getStaleTime().getMillis();
      if (ptMillis > 0 && ptMillis < millis) millis = ptMillis;
    }

    updateRefreshPeriod(BRelTime.make(millis));
  }

  /**
   * Update refreshPeriod to the minimum of the specified period.
   */
  public void updateRefreshPeriod(BRelTime newPeriod)
  {
    if (newPeriod == null) return;
    // The period is 0.75 of the stale time. For example, a 10000 ms stale time gives 7500 ms. A
    // zero result is ignored and only a smaller value replaces the current period.
    long newMillis = (long)(newPeriod.getMillis() * REFRESH_SAFETY_FACTOR);
    if (newMillis == 0) return;
    if (newMillis < refreshPeriod)
    {
      refreshPeriod = newMillis;
    }
  }

  /**
   * Schedule the periodic refreshWatch action
   * using the current refresh period.
   */
  private void scheduleRefresh()
  {
    if (!isRunning()) return;
    if (refreshPeriod > 0)
    {
      // The old ticket is cancelled before scheduling so only one periodic refreshWatch runs.
      refreshTicket.cancel();
      refreshTicket = Clock.schedulePeriodically(this, BAbsTime.now(),
              BRelTime.make(refreshPeriod),
              refreshWatch, null);
    }
    if (sublog.isLoggable(Level.FINE))
    {
      sublog.fine("scheduleRefresh: refreshPeriod=" + refreshPeriod + "; ticket="+refreshTicket);
    }
  }

  /**
   * Post write(href, val) for the specified proxy extension.
   */
  public void write(BObixProxyExt ext, Context cx)
  {
    synchronized (mutexWrite)
    {
      // Writes to the same href collapse to the latest ext before the pass runs.
      pendingWrite.put(ext.getHref(), ext);
    }
    write();
  }

//////////////////////////////////////////////////////////////////////
// Spy
//////////////////////////////////////////////////////////////////////

  public void spy(SpyWriter out)
    throws Exception
  {
    out.startProps("ObixPointDeviceExt");
    out.prop("attached", attached);
    out.prop("batchWorks", batchWorks);
    out.prop("watch", watch);
    if(watch != null)
    {
      spy(watch, out);
    }
    out.prop("reading", reading);
    out.prop("subscribing", subscribing);
    out.prop("pendingRead", pendingRead.size());
    out.prop("pendingSubscribe", pendingSubscribe.size());
    out.prop("pendingUnsubscribe", pendingUnsubscribe.size());
    out.prop("pendingWrite", pendingWrite.size());
    out.prop("subscriptions", subscriptions.size());
    out.prop("refreshTicket", refreshTicket);
    out.prop("refreshPeriod", refreshPeriod);
    out.prop("addsCount", addsCount);

    out.endProps();
    out.startTable(true);
    out.trTitle("Subscriptions", 2);
    out.w("<tr>").th("Href").th("ProxyExt").w("</tr>\n");

    synchronized (subscriptions)
    {
      Iterator<String> it = subscriptions.keySet().iterator();
      while(it.hasNext()) {
        String k = it.next();
        BObixProxyExt v = subscriptions.get(k);
        out.tr(k, v.toPathString());
      }
    }

    out.endTable();

    super.spy(out);
  }
//////////////////////////////////////////////////////////////////////
// Lifecycle
//////////////////////////////////////////////////////////////////////

  /**
   * @see javax.baja.sys.BComponent#started()
   */
  public void started()
    throws Exception
  {
    super.started();
    
    //Get log from parent obix client
    try
    {
      sublog = Logger.getLogger(getObixClient().getLogger().getName() + "-Subscription");
    }
    catch (Exception x)
    {
      sublog = Logger.getLogger("obix.subscription");
    }

  }

  /**
   * @see javax.baja.sys.BComponent#stopped()
   */
  public void stopped()
    throws Exception
  {
    super.stopped();
    // The refresh ticket is cancelled so no refreshWatch fires on a stopped component.
    refreshTicket.cancel();
  }

//////////////////////////////////////////////////////////////////////
// Queues
//////////////////////////////////////////////////////////////////////

  /**
   * Get the object to use for a forced update; by default
   * the given object itself.
   */
  protected Obj getForceObj(Obj obj)
  {
    return obj;
  }

  /**
   * Get the normalized href of the given op, or null
   * if the op or its href is missing.
   */
  protected Uri getFullNormalizedHref(Op op, Obj obj)
  {
    if (op == null || op.getHref() == null)
    {
      return null;
    }
    return op.getNormalizedHref();
  }

  /**
   * Get the current watch refresh period.
   */
  protected BRelTime getRefreshPeriod()
  {
    return BRelTime.make(refreshPeriod);
  }

  /**
   * Perform the read actions by reading the pending proxy exts
   * and setting the latest values
   */
  protected void performRead()
  {
    // Dequeue read list
    TreeMap<String, BObixProxyExt> tmp = null;

    synchronized (mutexRead)
    {
      if (pendingRead.size() > 0)
      {
        // The queue is swapped for a fresh map under the lock, so new requests can queue while
        // this batch is read without holding the lock.
        tmp = pendingRead;
        pendingRead = new TreeMap<String, BObixProxyExt>();
      }
    }

    if (tmp != null)
    {
      Iterator<BObixProxyExt> i = tmp.values().iterator();
      BObixProxyExt ext = null;
      while(i.hasNext())
      {
        try
        {
          ext = i.next();
          Obj o = getObixClient().obixRead(new Uri(ext.getHref()));
          ext.readOk(o);
          getDevice().pingOk();
        }
        catch(Exception x)
        {
          getLogger().log(Level.SEVERE, "Read failed: "+ext.toPathString(), x);
          // A failed read marks only that point failed; the rest of the batch is still read.
          ext.readFail(x.getMessage());
        }
      } // while

      tmp = null; // cleanup
    }
  }

  /**
   * Perform the subscribe actions by adding new subscriptions
   */
  protected void performSubscribe()
  {
    HashSet<BObixProxyExt> tmp = null;

    if (sublog.isLoggable(Level.FINE))
      System.out.println("ps+:" + subscribing + "\t" + pendingSubscribe.size() + "\t" + pendingUnsubscribe.size() + "\t" + subscriptions.size() + "\t" + thd());

    // The ticket is rescheduled on every pass so a changed refresh period takes effect.
    scheduleRefresh(); // always reset refresh ticket if subs are being done

    // Dequeue the new subscription list
    synchronized (mutexSubscribe)
    {
      if (pendingSubscribe.size() > 0)
      {
        tmp = pendingSubscribe;
        pendingSubscribe = new HashSet<BObixProxyExt>();
      }
    }

    if (sublog.isLoggable(Level.FINE))
    {
      String sub0 = "sub0:--";
      if (tmp != null && tmp.size() > 0)
        sub0 = "sub0:" + (tmp.iterator().next()).getSubscription();
      System.out.println("### performSubscribe after mutexSub: pSub=" + (tmp !=null ? tmp.size() : 0) + "; w=" + watch + " w.s=" + (watch != null ? ""+watch.getSession() : "null ") + sub0 + " on " + thd());
    }

    // Subscribe only if we have any pending subscriptions      
    if (tmp != null)
    {
      // We need a new watch
      synchronized (mutexWatch)
      {
        //Check whether we do indeed need a new watch
        if (watch == null || watch.getSession() == null)
        {
          try
          {
            long millis = getWatchInterval().getMillis();
            watch = getObixClient().makeWatch(getName(), millis, this);
            long lease = watch.getLease();
            long safeLease =
                Math.max(millis * 2, lease + getObixClient().getWatchSafetyFactor().getMillis());
            watch.setLease(safeLease);
            watch.setPollPeriod(millis);
            setWatchUri(watch.getWatchObj().getHref().get());
            getLogger().info("Watch created " + getWatchUri());
          }
          catch (Exception x)
          {
            getLogger().log(Level.SEVERE, "Watch creation failed", x);
          }
        }
      }
      
      // For each new subscription
      BObixProxyExt ext = null;
      Iterator<BObixProxyExt> i = tmp.iterator();
      synchronized (mutexWatch)
      {
        if (watch == null)
        {
          // The watch could not be created - so fail all the
          // pending subscribe requests in this batch
          while (i.hasNext())
          {
            ext = i.next();
            if (ext.getSubscription().isPending()) // shouldn't need to check, but it doesn't hurt to be sure!
            {
              // With no watch, pending points fall back to polling instead of staying subscribed.
              ext.subscribeFailTryPolling("Could not create watch");
            }
          }
        }
        else
        {
          // Add each entry to the watch and update the
          // the proxy ext with the initial value
          try
          {
            while (i.hasNext())
            {
              ext = i.next();

              // First check to make sure another proxyExt is not already subscribed to same href.
              BObixProxyExt e = subscriptions.get(ext.getHref());
              // An href maps to exactly one extension in subscriptions, because changed(Obj)
              // routes updates by href alone. A second extension asking for an href held by
              // another is failed rather than replacing the holder; the same extension asking
              // again passes through.
              if ((e != null) && (e != ext))
              {
                // Another extension has this href subscribed. Proxy extensions cannot have the same href
                // subscribed because when they get updates, how do we know who gets them? Bomb out!
                ext.subscribeFail("Href already subscribed by " + e.toPathString());
                continue;
              }

              try
              {
                // Only add exts pending subscription, unless the server is a Tridium server
                if (!ext.getSubscription().isPending() && !getObixClient().isTridiumServer())
                  continue;

                if (sublog.isLoggable(Level.FINE))
                  System.out.println("adding " + ext.toPathString() + " [" + ext.getSubscription() + "] to watch " + watch);

                Obj obj = watch.add(new Uri(ext.getHref()));
                addsCount++;
                getObixClient().pingOk();

                // If we got an err, then subscription failed for this object
                if (obj.isErr())
                {
                  ext.subscribeFail(ObixEncoder.toString(obj));
                  subscriptions.remove(ext.getHref());
                  // An error object from watch.add abandons the whole batch: this ext, every ext
                  // not yet reached by the iterator and every href already in subscriptions are
                  // requeued, and the watch is dropped so the next subscribe pass builds a fresh
                  // one. The break is required because retrySubscribe drains the iterator.
                  retrySubscribe(ext, i);
                  break;
                }

                // Otherwise subscription succeeded, so map the href, and set the initial value
                subscriptions.put(obj.getHref().get(), ext);
                ext.subscribeOk();
                ext.readOk(obj);
              }
              catch (ErrException x)
              {
                // An error whose href is this ext's own only fails this point and the loop goes on
                // with the same watch. An error for any other href means the session itself is
                // suspect, so the batch is requeued and the watch rebuilt.
                if (x.err.getHref().get().equals(ext.getHref()))
                {
                  ext.subscribeFail(x.getMessage());
                  subscriptions.remove(ext.getHref());
                }
                else
                {
                  ext.subscribeFail(x.getMessage());
                  if (sublog.isLoggable(Level.FINE)) doDumpSubs("tmp", tmp);
                  subscriptions.remove(ext.getHref());
                  retrySubscribe(ext, i);
                  break;
                }
              }
              catch (Exception x)
              {
                ext.subscribeFail(x.toString());
                if (sublog.isLoggable(Level.FINE)) doDumpSubs("tmp", tmp);
                subscriptions.remove(ext.getHref());
                getLogger().severe("Error Subscribing " + ext.toPathString() + ": watch=" + watch + " w.session=" + (watch != null ? "" + watch.getSession() : "" + null) + " on thd "+thd());
                // keep going while the watch session is alive, otherwise restart the session
                if (watch != null && watch.getSession() != null)
                  continue;

                retrySubscribe(ext, i);
                break;
              }
            }
          }
          catch (Exception x)
          {
            // Only the ext being processed when the outer failure happened is marked failed; the
            // rest of the batch is not requeued.
            if (ext != null)
            {
              subscriptions.remove(ext.getHref());
              ext.subscribeFail(x.toString());
              getLogger().log(Level.SEVERE, "Subscribing " + ext.toPathString(), x);
            }
          }
        }

        tmp = null; // cleanup
      }
    }

    if (sublog.isLoggable(Level.FINE))
      System.out.println("ps-:"+subscribing+"\t"+pendingSubscribe.size()+"\t"+pendingUnsubscribe.size()+"\t"+subscriptions.size()+"\t"+thd());
  }

  /**
   * Perform the unsubscribe actions by removing pending subscriptions
   */
  protected void performUnsubscribe()
  {
    TreeMap<String, BObixProxyExt> tmp = null;

    if (sublog.isLoggable(Level.FINE))
      System.out.println("pu+:"+subscribing+"\t"+pendingSubscribe.size()+"\t"+pendingUnsubscribe.size()+"\t"+subscriptions.size()+"\t"+thd());
    // Dequeue the new unsubscription list
    synchronized (mutexUnsubscribe)
    {
      if (pendingUnsubscribe.size() > 0)
      {
        tmp = pendingUnsubscribe;
        pendingUnsubscribe = new TreeMap<String, BObixProxyExt>();
      }
    }

    if (sublog.isLoggable(Level.FINE))
      System.out.println("### performUnsubscribe after mutexUnsub: pUnsub=" + (tmp !=null ? tmp.size() : 0) + "; w=" + watch + " w.s=" + (watch != null ? ""+watch.getSession() : "" + null) + " on " + thd());

    // Unsubscribe only if we have any pending unsubscriptions
    if (tmp != null)
    {
      // Build a list of hrefs for the unsubscriptions, only taking
      // entries whose ext is still the one subscribed for that href.
      Vector<Uri> v = new Vector<Uri>(tmp.size());
      Iterator<String> i = tmp.keySet().iterator();
      while(i.hasNext())
      {
        String href = i.next();
        BObixProxyExt ext = tmp.get(href);
        // An unsubscribe only goes to the server when the queued ext is still the one mapped to
        // that href. If another ext has taken the href over, or it was never subscribed, removing
        // it from the watch would silently stop updates to the current holder.
        if (subscriptions.get(href) == ext)
        {
          v.addElement(new  Uri(href));
        }
      }

      // if none of our unsubscribes still match the subscription collection, then bail
      if (v.size() == 0) return;

      Uri[] toRemove = new Uri[v.size()];
      v.copyInto(toRemove);

      synchronized (mutexWatch)
      {
        if (watch != null)
        {
          // Remove the hrefs from the Obix watch, if the watch is still valid
          try
          {
            watch.remove(toRemove);
          }
          catch (Exception e)
          {
          }
        }
      }

      // Cleanup subscription mappings
      int j = toRemove.length;
      while(--j >= 0) subscriptions.remove(toRemove[j].get());

      tmp = null;
    }

    if (sublog.isLoggable(Level.FINE))
      System.out.println("pu-:"+subscribing+"\t"+pendingSubscribe.size()+"\t"+pendingUnsubscribe.size()+"\t"+subscriptions.size()+"\t"+thd());
  }

  /**
   * Write the pending proxy exts
   */
  protected void performWrite()
  {
    // Dequeue write list
    TreeMap<String, BObixProxyExt> tmp = null;

    synchronized (mutexWrite)
    {
      if (pendingWrite.size() > 0)
      {
        tmp = pendingWrite;
        pendingWrite = new TreeMap<String, BObixProxyExt>();
      }
    }

    if (tmp != null)
    {
      // Try batch write operation
      BatchIn bin = null;
      if (batchWorks)
      {
        try
        {
          bin = getObixClient().makeBatch();
        }
        catch (Exception x)
        {
          getLogger().log(Level.SEVERE, toPathString()+" batch failure", x);
          // Once batch creation fails, batchWorks stays false for the life of this object and
          // every later write falls back to one request per point.
          batchWorks = false;
        }
      }

      // Any failure here we will default to normal write operations
      if (bin != null)
      {
        write(tmp, bin);
      }
      else
      {
        write(tmp);
      }

      // cleanup
      tmp = null;
    }
  }

  /**
   * Retry subcription
   */
  private void retrySubscribe(BObixProxyExt ext, Iterator<BObixProxyExt> i)
  {
    if (sublog.isLoggable(Level.FINE))
      System.out.println("es+:"+subscribing+"\t"+pendingSubscribe.size()+"\t"+pendingUnsubscribe.size()+"\t"+subscriptions.size()+"\t"+watch+"\t"+thd());

    // If anything went wrong, then we need to
    // collect all the exts that were in this batch,
    // and requeue them to restart the session
    synchronized (mutexSubscribe)
    {
      pendingSubscribe.add(ext);
      while(i.hasNext()) pendingSubscribe.add(i.next());
      // Already-subscribed extensions are requeued too, because the watch holding them is deleted
      // below.
      pendingSubscribe.addAll(subscriptions.values());
    }
    synchronized (mutexWatch)
    {
      if (watch != null)
      {
        if (watch.getSession() != null)
        {
          try
          {
            watch.delete();
          }
          catch (Exception e)
          {
          }
        }
      }
      // The watch is cleared even if it could not be deleted on the server, so the next pass
      // always creates a new one.
      watch = null;
      refreshTicket.cancel();
      refreshPeriod = 60 * 60 * 1000; // 1 hour max
      setWatchUri("");
    }

    if (sublog.isLoggable(Level.FINE))
      System.out.println("es-:"+subscribing+"\t"+pendingSubscribe.size()+"\t"+pendingUnsubscribe.size()+"\t"+subscriptions.size()+"\t"+thd());
  }

  /**
   * debug
   */
  private void debug(Obj obj)
  {
    if (!getDebugWatch()) return;
    try
    {
      if (debugger == null)
      {
        debugger = ObixEncoder.make(System.out, null);
      }
      System.out.println(toPathString()+" Points:");
      debugger.encode(obj);
      debugger.flush();
    }
    catch (Exception e)
    {
    }
  }

  boolean getSubDebug()
  {
    try
    {
      Property p = getProperty("subDebug");
      // subDebug is an optional dynamic property; false unless present and boolean.
      if (p == null || !p.getType().is(BBoolean.TYPE))
        return false;
      else
        return getBoolean(p);
    }
    catch (Exception e) {e.printStackTrace();}
    return false;
  }

  /**
   * Dump debg of subscriptions qs
   */
  private void doDumpSubs(String name, Collection<BObixProxyExt> c)
  {
      System.out.println("pendingSubscribe:" + pendingSubscribe.size());
      System.out.println("pendingUnsubscribe:" + pendingUnsubscribe.size());
      System.out.println("pendingRead:" + pendingRead.size());
      System.out.println("pendingWrite:" + pendingWrite.size());
      System.out.println("subscriptions:" + subscriptions.size());
      if (c != null) System.out.println(name + ":" + c.size());
  }

   private void spy(SessionWatch w, SpyWriter out)
  {
    out.prop("  w.size", w.size());
    ObixSession s = w.getSession();
    out.prop("  w.session", s);
    out.prop("  w.watchObj", w.getWatchObj().getHref());
    out.prop("  w.lease", String.valueOf(w.getLease()));
    out.prop("  w.pollPeriod", String.valueOf(w.getPollPeriod()));
    out.prop("  w.lastAttempt", String.valueOf(w.lastPollAttempt()));
    out.prop("  w.lastSuccess", String.valueOf(w.lastPollSuccess()));
  }

  /**
   * Helper to write each entry of the tmp queue
   */
  private void write(TreeMap<String, BObixProxyExt> map)
  {
    Iterator<BObixProxyExt> i = map.values().iterator();
    BObixProxyExt ext = null;
    while(i.hasNext())
    {
      ext = i.next();
      try
      {
        ext.performWrite();
      }
      catch(Exception x)
      {
        getLogger().log(Level.SEVERE, "Write failed: "+ext.toPathString(), x);
        ext.writeFail(x.toString());
      }
    }
  }

  /**
   * Try to optimize this write operation with a batch.
   */
  private void write(TreeMap<String, BObixProxyExt> map, BatchIn bin)
  {
    // Note As the BatchIn bin is added to - a mapping will occur implicitly
    // inside the bin.
    Iterator<BObixProxyExt> i = map.values().iterator();
    BObixProxyExt ext = null;
    while(i.hasNext())
    {
      ext = i.next();
      ext.batchWrite(bin);
    }

    // commit the batch
    Obj[] res = null;
    try
    {
      if (getObixClient().getDebugRequests()) bin.dump();
      List response = bin.commit();
      if (getObixClient().getDebugResponses()) response.dump();
      res = response.list();
    }
    catch(Exception x)
    {
      // A commit failure fails every write in the batch with the same message; nothing is requeued
      // here.
      String message = x.toString();
      i = map.values().iterator();
      while(i.hasNext())
      {
        ext = i.next();
        ext.writeFail(message);
      }
      return;
    }

    // Notify each proxy of the result
    int len = res.length;
    i = map.values().iterator();
    // Results are matched to extensions by position, relying on commit returning one result per
    // batched write in the same order the TreeMap values were iterated when the batch was built.
    // If the server returned more results than were queued, i.next() would throw.
    for(int j=0; j<len; ++j)
    {
      ext = i.next();
      ext.batchWriteResult(res[j]);
    }
  }


// Context instances used to tag driver-originated requests
  static final Context verifyPtsSubsCx = new BasicContext()
  {
    // Identity equality with a fixed hash lets each context act as a unique tag.
    public boolean equals(Object obj) {return this == obj;}
    public int hashCode(){return 1009;}

    public String toString(){return "obixDriver:verifyPtsSubs";}
  };
  static final Context verifyPtsWatchCx = new BasicContext()
  {
    public boolean equals(Object obj) {return this == obj;}
    public int hashCode(){return 1013;}

    public String toString(){return "obixDriver:verifyPtsWatch";}
  };
  static final Context forceCx = new BasicContext()
  {
    public boolean equals(Object obj) {return this == obj;}
    public int hashCode(){return 1019;}

    public String toString(){return "obixDriver:force";}
  };
  static final Context pollCx = new BasicContext()
  {
    public boolean equals(Object obj) {return this == obj;}
    public int hashCode(){return 1021;}

    public String toString(){return "obixDriver:poll";}
  };
  static final Context readSubscribedCx = new BasicContext()
  {
    public boolean equals(Object obj) {return this == obj;}
    public int hashCode(){return 1031;}

    public String toString(){return "obixDriver:readSubscribed";}
  };
  static final Context staleCx = new BasicContext()
  {
    public boolean equals(Object obj) {return this == obj;}
    public int hashCode(){return 1033;}

    public String toString(){return "obixDriver:stale";}
  };

//////////////////////////////////////////////////////////////////////
// Fields
//////////////////////////////////////////////////////////////////////
  private String thd() { return Thread.currentThread().getName(); }

  private boolean attached = false;
  private boolean batchWorks = true;
  private ObixEncoder debugger = null;
  private Logger log = null;

  private Object mutexRead = new Object();
  private Object mutexSubscribe = new Object();
  private Object mutexUnsubscribe = new Object();
  private Object mutexWrite = new Object();
  private Object mutexWatch = new Object();
  private TreeMap<String, BObixProxyExt> pendingRead = new TreeMap<String, BObixProxyExt>();
  private HashSet<BObixProxyExt> pendingSubscribe = new HashSet<BObixProxyExt>();
  private TreeMap<String, BObixProxyExt> pendingUnsubscribe = new TreeMap<String, BObixProxyExt>();
  private TreeMap<String, BObixProxyExt> pendingWrite = new TreeMap<String, BObixProxyExt>();
  private boolean reading = false;
  private boolean subscribing = false;

  private int addsCount = 0;
  private SortedMap<String, BObixProxyExt> subscriptions =
    Collections.synchronizedSortedMap(new TreeMap<String, BObixProxyExt>()); // maps each subscribed href to the single extension that receives its updates
  private SessionWatch watch = null;
  private Logger sublog = null;

  Clock.Ticket refreshTicket = Clock.expiredTicket;
  private long refreshPeriod = 60 * 60 * 1000; // 1 hour max
}
