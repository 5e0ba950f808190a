/*
 * Runs work posted to one station on the network's shared thread pool instead of on a thread of
 * its own. Posted runnables go into a single StationWork queue. An isAlive flag keeps at most one
 * StationWork submitted at a time, and each pass runs up to ten items before it resubmits itself.
 * startWorker must run before postAsync accepts work, and stopWorker unregisters from the pool and
 * drops anything still queued.
 */
package com.tridium.nd;

import javax.baja.spy.SpyWriter;
import javax.baja.sys.Context;
import javax.baja.sys.NotRunningException;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BWorker;
import javax.baja.util.CoalesceQueue;
import javax.baja.util.ICoalesceable;
import javax.baja.util.IFuture;
import javax.baja.util.Worker;

/**
 * Worker of a station that runs its queued work on the network's thread pool.
 */
public class BStationWorker
  extends BWorker
{
/*+ ------------ BEGIN baja-auto-generated code ------------- +*/

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////
  
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BStationWorker.class);
  
/*+ ------------ END baja-auto-generated code -------------- +*/

  public IFuture postAsync(Runnable runnable)
  {
    synchronized(lock)
    {
      // A null pool means the worker is stopped or was never started, so the post is refused.
      if (threadPool == null)
        throw new NotRunningException();
    }
    
    boolean wasAlive = false;
    synchronized(stationWork)
    {
      stationWork.queue.enqueue(runnable);
      // Only the caller that flips isAlive from false to true submits StationWork. Later posts
      // only enqueue, because the active pass will find their items.
      wasAlive = stationWork.isAlive;
      stationWork.isAlive = true;
    }
    
    if (!wasAlive)
      submitStationWork();
    
    // No future is produced, so callers always get null.
    return null;
  }
  
  private void submitStationWork()
  {    
    synchronized(lock)
    {
      try
      {
        threadPool.process(stationWork);
      }
      catch(Throwable e)
      {
        // Resetting the flag lets the next post try to submit again, instead of leaving items
        // queued with nothing submitted to run them.
        synchronized(stationWork)
        {
          stationWork.isAlive = false;
        }
        
        if (e instanceof RuntimeException)
          throw (RuntimeException)e;
          
        e.printStackTrace();
      }
    }
  }
  
  /**
   * Get the associated worker of the thread pool.
   */
  public Worker getWorker() 
  {
    synchronized(lock) { if (threadPool == null) return null; return threadPool.getWorker(); }
  }
  
  /**
   * Register with the network's thread pool when started.
   */
  protected void startWorker()
  {
    synchronized(lock)
    {
      // The same StationWork is kept across restarts, so the object used as the coalesce key does
      // not change.
      if (stationWork == null)
      {
        stationWork = new StationWork();
      }

      BNiagaraNetwork net = getNiagaraNetwork();
      if (net != null)
      {
        threadPool = net.getWorkers();
        threadPool.register(this, -1);
      }
    }
  }
  
  /**
   * Unregister from the thread pool and drop pending work when stopped.
   */
  protected void stopWorker()
  {
    synchronized(lock)
    {
      if (threadPool != null)
      {
        threadPool.unregister(this);
        threadPool = null;
      }
    }
      
    if (stationWork != null)
    {
      synchronized(stationWork)
      {
        stationWork.queue.clear();
        // Clearing isAlive lets the first post after a restart submit again.
        stationWork.isAlive = false;
      }
    }
  }
  
  private BNiagaraNetwork getNiagaraNetwork()
  {
    // The parent must be a BNiagaraStation, otherwise the cast throws.
    return ((BNiagaraStation)getParent()).getNiagaraNetwork();
  }
  
  
  public String toString(Context cx)
  {
    try { return getParent().getName() + ":" + super.toString(cx); }
    catch(Exception e) { return super.toString(cx); }
  }
  
  class StationWork
    implements ICoalesceable, Runnable
  {
    public String toString()
    {
      return BStationWorker.this.toString(null) + ":StationWork";
    }
    
    public Object getCoalesceKey()
    {
      // The key is the StationWork itself and coalesce keeps the existing entry, so in a
      // coalescing queue a second submission of the same instance merges with the one already
      // waiting.
      return this;
    }

    public ICoalesceable coalesce(ICoalesceable existing)
    {
      return existing;
    }
    
    public void run()
    {
      try
      {
        // run at most 10 items, then resubmit so other work gets a turn
        int count = 10;
        // count runs from 9 down to 0 over the passes, so the body runs ten times before control
        // falls through to the resubmit.
        do
        {
          --count;
          Runnable work = null;
          synchronized(this)
          {
            try
            {
              work = (Runnable)queue.dequeue();
            }
            catch(Throwable e)
            {
              e.printStackTrace();
            }
         
            // isAlive is cleared while this lock is held, the same lock postAsync takes. A post
            // therefore either lands before this dequeue sees it, or it sees isAlive false and
            // submits afresh.
            if (work == null)
            {
              isAlive = false;
              return;
            }
          }
          
          try
          {
            work.run();
          }
          catch(Throwable e)
          {
            e.printStackTrace();
          }
        }
        while(count >= 1);
        
        // isAlive stays true, so this resubmission picks up the remaining items rather than a new
        // post doing so.
        submitStationWork();
      }
      catch(Throwable e)
      {
        synchronized(this)
        {
          isAlive = false;
        }
        
        if (e instanceof RuntimeException)
          throw (RuntimeException)e;
          
        e.printStackTrace();
      }
      
    } 
    
    CoalesceQueue queue = new CoalesceQueue();
    boolean isAlive = false;
  } 
  
  public void spy(SpyWriter out) throws Exception
  {
    out.startProps();
    out.trTitle("BStationWorker", 2);
    
    // Reports zero when startWorker has not yet created the queue.
    out.prop("StationWorkInQueue", "" + ((stationWork != null) ? stationWork.queue.size() : 0) );

    out.endProps();
    super.spy(out);
  }
  
  BCyclicThreadPoolWorker threadPool = null;
  StationWork stationWork = null;
  Object lock = new Object();
}
