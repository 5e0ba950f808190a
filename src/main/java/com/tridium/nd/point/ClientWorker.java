/*
 * Keeps the subscription state of each proxy extension under a point device extension in step with
 * a remote station over the connection's "point" channel. On each run, pick scans the extensions
 * under points.stateLock, moves eligible unsubscribed ones to pending, and gathers pending or
 * sending ones into toSub and toUnsub. If any extension needs the connection, workIt engages it
 * and sends the subscribe, unsubscribe and stopped batches in that order; otherwise it disengages.
 * State changes are made under stateLock, while the channel calls happen outside it.
 */
package com.tridium.nd.point;

import com.tridium.fox.sys.BFoxClientConnection;
import com.tridium.fox.sys.EngageTimeoutException;
import com.tridium.fox.sys.spy.FoxLog;
import com.tridium.nd.BNiagaraNetwork;
import com.tridium.nd.BNiagaraStation;
import com.tridium.nv.point.BSubscriptionState;
import com.tridium.nv.point.INiagaraProxyExt;

import java.util.ArrayList;

import javax.baja.net.NotConnectedException;
import javax.baja.util.ICoalesceable;

/**
 * ClientWorker manages subscribe and unsubscribe remote messages.
 */
public class ClientWorker
  implements Runnable, ICoalesceable, BFoxClientConnection.Interest
{
  /**
   * Interval handed to the network's worker registry in start.
   */
  public final static int WORKER_SLEEP = 1000;

  //////////////////////////////////////////////////////////////////////
  // Construction
  //////////////////////////////////////////////////////////////////////

  ClientWorker(BNiagaraPointDeviceExt points)
  {
    this.points     = points;
    this.station    = (BNiagaraStation)points.getDevice();
    this.connection = station.getClientConnection();
    // The cast assumes the channel registered as "point" is a BPointChannel; the worker shares
    // that channel's log.
    this.channel    = (BPointChannel)connection.getChannels().get("point", BPointChannel.TYPE);
    this.log        = channel.log;
  }

//////////////////////////////////////////////////////////////////////
// Identity
//////////////////////////////////////////////////////////////////////

  public final int hashCode() 
  { 
    // Identity hash and equality match getCoalesceKey returning this, so a worker only ever
    // coalesces with itself.
    return super.hashCode(); 
  }
  
  public final boolean equals(Object obj) 
  { 
    return this == obj; 
  }

///////////////////////////////////////////////////////////////
// Debug
///////////////////////////////////////////////////////////////

  public final String toString()
  {
    // Falls back to points.toString() if the station name lookup throws.
    try
    {
      return station.getName() + ":Client Worker";
    }
    catch (Exception e)
    {
      return points.toString();
    }
  }

//////////////////////////////////////////////////////////////////////
// Lifecycle
//////////////////////////////////////////////////////////////////////

  public void start()
  {
    BNiagaraNetwork net = station.getNiagaraNetwork();

    // With no network, nothing is registered and run is never scheduled.
    if (net != null)
      net.getWorkers().register(this, WORKER_SLEEP);
  }

  public void kill()
  {
    BNiagaraNetwork net = station.getNiagaraNetwork();

    if (net != null)
      net.getWorkers().unregister(this);

    // Drops the engagement that workIt may have taken on the connection.
    connection.disengage(this);
  }

//////////////////////////////////////////////////////////////////////
// Run
//////////////////////////////////////////////////////////////////////

  public void run()
  {
    // Every Throwable is caught here, so a failure in one run is only logged and does not escape
    // to the calling thread.
    try
    {
      workIt();
    }
    catch (InterruptedException e)
    {
      // interrupted, nothing to do
    }
    catch (EngageTimeoutException e)
    {
      log.trace("EngageTimeoutException");
    }
    catch (Throwable e)
    {
      log.error("Error workIt()", e);
    }
  }

  ////////////////////////////////////////////////////////////////
  // Main Work
  ////////////////////////////////////////////////////////////////

  public void workIt()
    throws Exception
  {
    // The batch lists are reused across runs, so they are emptied before pick refills them.
    toSub.clear();
    toUnsub.clear();

    boolean needConnection = pick();

    if (needConnection)
    {
      try
      {
        // If the engage fails, the picked extensions keep their pending or sending states, so pick
        // collects them again on the next run.
        connection.engageNoRetry(this, connection.getRetryPeriod().getMillis(), true);
      }
      catch (Exception e)
      {
        try { connection.disengage(this); } catch (Exception ignore) {}
        return;
      }

      try
      {
        // An exception in sendSub skips the unsubscribe and stopped batches until a later run.
        sendSub();
        sendUnsub();
        sendStopped();
      }
      catch (NotConnectedException e)
      {
        log.trace("NotConnectedException");
      }
      catch (Exception e)
      {
        log.error("Sending batches", e);
      }
    }
    else
    {
      // No extension needs the station, so this worker releases its engagement.
      connection.disengage(this);
    }
  }

  ////////////////////////////////////////////////////////////////
  // Pick
  ////////////////////////////////////////////////////////////////

  private boolean pick()
  {
    synchronized (points.stateLock)
    {
      boolean needConnection = false;

      INiagaraProxyExt[] proxyExts = points.getProxyExtensions();
      for (int i = 0; i < proxyExts.length; ++i)
      {
        // The loop never stops early, so every extension is examined and batched even after
        // needConnection becomes true.
        if (pick(proxyExts[i])) needConnection = true;
      }
      return needConnection;
    }
  }

  /**
   * Example: an enabled, point-subscribed extension in the unsubscribed state on a live connection
   * is moved to pendingSubscribe. Because subState still holds the old value, it is not batched
   * this run. It does return true, so the connection is engaged, and the next run sends it. Any
   * state other than proxyError, or an ineligible unsubscribed one, returns true.
   */
  private boolean pick(INiagaraProxyExt ext)
  {
    BSubscriptionState subState = ext.getSubscriptionState();
    
    if (subState == BSubscriptionState.unsubscribed)
    {
      if (ext.isPointSubscribed() && !ext.isDisabled())
      {
        // While disconnected, the extension stays unsubscribed and does not force an engage.
        if (connection.isConnected())
          ext.pendingSubscribe();
        else
          return false;
      }
      else
        return false;
    }

    if (subState == BSubscriptionState.proxyError)
      return false;

    if ((subState == BSubscriptionState.pendingSubscribe) || (subState == BSubscriptionState.sendingSubscribe))
    {
      toSub.add(ext);
    }
    
    if ((subState == BSubscriptionState.pendingUnsubscribe) || (subState == BSubscriptionState.sendingUnsubscribe))
    {
      toUnsub.add(ext);
    }

    return true;
  }

  ////////////////////////////////////////////////////////////////
  // Send it
  ////////////////////////////////////////////////////////////////

  private void sendSub()
    throws Exception
  {
    if (toSub.size() == 0) return;

    try
    {
      synchronized (points.stateLock)
      {
        // NotConnectedException is rethrown below without resetting state, so the extensions stay
        // pending or sending and are retried.
        if (!connection.isConnected()) throw new NotConnectedException();
        
        for (int i = 0; i < toSub.size(); ++i)
        {
          INiagaraProxyExt ext = toSub.get(i);
          if (ext.getSubscriptionState() != BSubscriptionState.sendingSubscribe)
            ext.sendingSubscribe();
        }
      }
    }
    catch (NotConnectedException nce)
    {
      throw nce;
    }
    catch (Exception e)
    {
      // Any other failure while marking resets the whole batch to unsubscribed, so pick
      // re-evaluates it next run.
      synchronized (points.stateLock)
      {
        for (int i = 0; i < toSub.size(); ++i)
          toSub.get(i).setSubscriptionState(BSubscriptionState.unsubscribed);
      }
      throw e;
    }
    
    try
    {
      // The network call is made outside stateLock.
      channel.subscribe(toSub);
    }
    catch (Exception e)
    {
      synchronized (points.stateLock)
      {
        for (int i = 0; i < toSub.size(); ++i)
          toSub.get(i).setSubscriptionState(BSubscriptionState.unsubscribed);
      }
      throw e;
    }

    Exception e = null;
    
    synchronized (points.stateLock)
    {
      // If the connection dropped during the send, the extensions are left in sendingSubscribe and
      // are resent on a later run.
      if (!connection.isConnected()) throw new NotConnectedException();

      // sentSubscribe is tried on every extension even if an earlier one throws; the last
      // exception is rethrown after the lock is released.
      for (int i = 0; i < toSub.size(); ++i)
      {
        try
        {
          toSub.get(i).sentSubscribe();
        }
        catch (Exception all)
        {
          e = all;
        }
      }
    }

    if (e != null) throw e;
  }

  /**
   * Follows the same mark, send, mark-sent pattern as sendSub, but a failure here leaves the
   * states pending or sending rather than resetting them, so the unsubscribe is retried.
   */
  private void sendUnsub()
    throws Exception
  {
    if (toUnsub.size() == 0) return;
    
    synchronized (points.stateLock)
    {
      if (!connection.isConnected()) throw new NotConnectedException();

      for (int i = 0; i < toUnsub.size(); ++i)
      {
        INiagaraProxyExt ext = toUnsub.get(i);
        if (ext.getSubscriptionState() != BSubscriptionState.sendingUnsubscribe)
          ext.sendingUnsubscribe(); 
      }
    }

    channel.unsubscribe(toUnsub);

    Exception e = null;
    
    synchronized (points.stateLock)
    {
      if (!connection.isConnected()) throw new NotConnectedException();
      
      for (int i = 0; i < toUnsub.size(); ++i)
      {
        try
        {
          toUnsub.get(i).sentUnsubscribe(); 
        }
        catch (Exception all)
        {
          e = all;
        }
      }
    }
    
    if (e != null) throw e;
  }

  private void sendStopped()
    throws Exception
  {
    if (stopped.size() == 0) return;

    ArrayList<Integer> copy;
    
    // Swapping in a fresh list lets stopped() keep queuing ids while this batch is sent outside
    // the lock.
    synchronized (stoppedLock)
    {
      copy = stopped;
      stopped = new ArrayList<Integer>();
    }

    channel.unsubscribe(copy);
  }

  /**
   * Queues the message id only when the extension is not already unsubscribed. The id goes out in
   * sendStopped, which runs only on a pass where pick finds the connection is needed.
   */
  public void stopped(INiagaraProxyExt ext)
  {
    if (ext.getSubscriptionState() != BSubscriptionState.unsubscribed)
    {
      synchronized (stoppedLock)
      {
        stopped.add(new Integer(ext.getMessageId()));
      }
    }    
  }

//////////////////////////////////////////////////////////////////////
// ICoalesceable
//////////////////////////////////////////////////////////////////////

  public Object getCoalesceKey()
  {
     return this;
  }

  /**
   * Returns the given entry unchanged, so repeated submissions of this worker collapse into one.
   */
  public ICoalesceable coalesce(ICoalesceable cur)
  {
    return cur;
  }

//////////////////////////////////////////////////////////////////////
// Fields
//////////////////////////////////////////////////////////////////////

  private final FoxLog            log;
  private final BNiagaraPointDeviceExt     points;
  private final BNiagaraStation      station;
  private final BFoxClientConnection connection;
  private final BPointChannel            channel;

  /**
   * Rebuilt by pick at the start of every workIt run.
   */
  private ArrayList<INiagaraProxyExt> toSub   = new ArrayList<>();
  private ArrayList<INiagaraProxyExt> toUnsub = new ArrayList<>();

  /**
   * A separate lock from stateLock, so stopped() never contends with the state transitions.
   */
  private Object stoppedLock = new Object();
  private ArrayList<Integer> stopped = new ArrayList<>();

}
