/*
 * Runs registered objects repeatedly on a thread pool, each at its own cycle time in milliseconds,
 * by feeding them into a coalescing queue. The first register call builds the queue, the
 * ThreadPoolWorker and a daemon monitor thread. Removing the last object stops all three, and a
 * later register builds them again. The monitor thread's run loop scans the registrations while
 * holding the registeredObjects lock. It submits each due object through process(), then waits on
 * that same lock until the earliest next due time, never less than 100 ms, so register and
 * unregister can wake it early. Runnables are wrapped in Work so the scan can skip ones still
 * executing. When system properties enable it, process() also records submit and execution
 * statistics keyed by each item's toString.
 */
package com.tridium.nd;

import com.tridium.nd.spy.SpyCyclicThreadPoolWorker;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.baja.spy.SpyWriter;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Clock;
import javax.baja.sys.NotRunningException;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BThreadPoolWorker;
import javax.baja.util.CoalesceQueue;
import javax.baja.util.ICoalesceable;
import javax.baja.util.Queue;
import javax.baja.util.ThreadPoolWorker;
import javax.baja.util.Worker;

/**
 * Thread pool worker that periodically submits registered objects
 * to a coalescing work queue, based on each object's cycle time.
 *
 */
public class BCyclicThreadPoolWorker
        extends BThreadPoolWorker
        implements Runnable
{
////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BCyclicThreadPoolWorker.class);

////////////////////////////////////////////////////////////////
// Construction
////////////////////////////////////////////////////////////////

  /**
   * Default constructor.
   */
  public BCyclicThreadPoolWorker()
  {
  }

  /**
   * Passes a null thread group, so the group is picked at the first registration as the
   * registering thread's own group.
   */
  public BCyclicThreadPoolWorker(String threadNamePrefix, int maxThreads)
  {
    this(null, threadNamePrefix, maxThreads);
  }

  /**
   * Only stores settings; no queue or thread exists until register is called.
   */
  public BCyclicThreadPoolWorker(ThreadGroup threadGroup, String threadNamePrefix, int maxThreads)
  {
    super(maxThreads);
    this.threadGroup = threadGroup;
    this.threadNamePrefix = threadNamePrefix;
  }

  /**
   * A queueSize of zero or less makes register use the no-argument CoalesceQueue constructor
   * instead of a sized one.
   */
  public BCyclicThreadPoolWorker(ThreadGroup threadGroup, String threadNamePrefix, int maxThreads, int queueSize)
  {
    this(threadGroup, threadNamePrefix, maxThreads);
    this.queueSize = queueSize;
  }

////////////////////////////////////////////////////////////////
// Interface
////////////////////////////////////////////////////////////////

  /**
   * This worker may only be placed under a BNiagaraNetwork.
   */
  public boolean isParentLegal(BComponent parent)
  {
    return parent instanceof BNiagaraNetwork;
  }

////////////////////////////////////////////////////////////////
// Registration
////////////////////////////////////////////////////////////////

  /**
   * Register an object.
   *
   * @param work an object implementing the Runnable interface.
   * @param cycleTime the time between queued invocations of the run() method
   *                  of each work object in milliseconds.  If 0 or negative, the object is not cycled.
   */
  public final void register(Object work, long cycleTime)
  {
    // The registeredObjects lock is also the monitor the cycle thread waits on, so the notifyAll
    // below wakes it to rescan right away.
    synchronized (registeredObjects)
    {
      // A null worker means either first use or a full shutdown by unregister; the queue, pool and
      // monitor thread are always created together here.
      if (worker == null)
      {
        if (queueSize > 0)
        {
          queue = new CoalesceQueue(queueSize);
        }
        else
        {
          queue = new CoalesceQueue();
        }
        worker = new ThreadPoolWorker(queue);
        worker.setMaxThreads(getMaxThreads());
        ThreadGroup tGroup = (threadGroup != null) ? threadGroup : Thread.currentThread().getThreadGroup();
        worker.start(tGroup, getWorkerThreadName());
        // Set before the monitor thread starts, because run() leaves its loop as soon as it sees
        // false.
        isAlive = true;

        cycleMonitor = new Thread(tGroup, this, getWorkerThreadName() + "_CycleMonitor");
        cycleMonitor.setDaemon(true);
        cycleMonitor.start();
      }

      // Runnables are keyed by a Work wrapper. Reusing the existing wrapper keeps its running flag
      // and finish times across re-registration.
      if (work instanceof Runnable)
      {
        work = findWork((Runnable) work);
      }

      // Re-registering replaces only the cycle time and carries over the last submit tick, so the
      // new cycle is measured from the previous submit rather than restarting as never-run.
      RegisteredObjectInfo info = registeredObjects.remove(work);
      if (info == null)
      {
        info = new RegisteredObjectInfo(cycleTime);
      }
      else
      {
        info = new RegisteredObjectInfo(cycleTime, info.lastExecuteTicks);
      }
      registeredObjects.put(work, info);
      registeredObjects.notifyAll();
    }
  }

  /**
   * Unregister an object.
   *
   * @param work an object implementing the Runnable interface.
   */
  public final void unregister(Object work)
  {
    synchronized (registeredObjects)
    {
      if (work instanceof Runnable)
      {
        work = findWork((Runnable) work);
      }

      registeredObjects.remove(work);
      // Emptying the map tears everything down; a later register rebuilds it through the worker ==
      // null branch.
      if (registeredObjects.isEmpty())
      {
        isAlive = false;

        if (cycleMonitor != null)
        {
          // Ends the monitor's wait; once it regains the lock it sees isAlive false and exits its
          // loop.
          cycleMonitor.interrupt();
        }
        cycleMonitor = null;

        if (worker != null)
        {
          try
          {
            worker.stop();
          }
          finally
          {
            // Cleared even if stop throws, so the next register still rebuilds the pool.
            worker = null;
          }
        }

        if (queue != null)
        {
          queue.clear();
        }
        // Pending work is dropped, and a null queue makes later process calls throw
        // NotRunningException.
        queue = null;
      }
      registeredObjects.notifyAll();
    }
  }

  /**
   * Callers hold the registeredObjects lock. Matches by identity of the wrapped runnable, with a
   * linear scan over the keys. On no match it returns a fresh, unstored Work that the caller may
   * store.
   */
  private Work findWork(Runnable runnable)
  {
    for (Enumeration e = registeredObjects.keys(); e.hasMoreElements();)
    {
      Object obj = e.nextElement();
      if (obj instanceof Work)
        if (((Work) obj).runnable == runnable)
        {
          return (Work) obj;
        }
    }
    return new Work(runnable);
  }

  /**
   * Submit a Work object to the queue.
   */
  public final void process(Object work)
  {
    // A null queue means nothing is registered, either before the first registration or after the
    // last unregister.
    if (queue != null)
    {
      if (spyWorkEnabled)
      {
        if (work != null)
        {
          SpyWorkInfo info;
          synchronized (spyWorkMap)
          {
            // Statistics are keyed by toString, so distinct objects with equal text share one
            // entry.
            String key = work.toString();
            info = spyWorkMap.get(key);
            // The first submit only creates the entry, leaving count at 0. Later submits add one
            // interval each, so submits at 0, 100 and 300 ms give count 2, total 300 and an
            // average of 150.
            if (info == null)
            {
              info = new SpyWorkInfo();
              info.name = key;
              // The stack trace is captured only on the first submit of each key.
              if (spyWorkStackTracesEnabled)
              {
                StringWriter out = new StringWriter();
                new Exception().printStackTrace(new PrintWriter(out));
                info.stackTrace = out.toString();
              }
              spyWorkMap.put(key, info);
            }
            else
            {
              info.count++;
              BAbsTime now = BAbsTime.now();
              // Each resubmit adds the interval since the previous submit, so the interval count
              // matches count.
              info.totalMillisBtwnSubmits += now.getMillis() - info.last.getMillis();
              info.last = now;
            }
          }
          if (work instanceof java.lang.Runnable)
          {
            // The wrapper times the run. The coalescing variant keeps the item's own coalesce key
            // so queue merging still works.
            if (work instanceof ICoalesceable) // support coalesce
            {
              work = new SpyWorkWrapperCoaleasable((Runnable) work, info);
            }
            else
            {
              work = new SpyWorkWrapper((Runnable) work, info);
            }
          }
        }
      }
      queue.enqueue(work);
      // Peak queue size, sampled after each enqueue and shown by spyRegisteredOverview.
      maxWorkInQueue = Math.max(maxWorkInQueue, queue.size());
    }
    else
    {
      throw new NotRunningException();
    }
  }

////////////////////////////////////////////////////////////////
// Runnable
////////////////////////////////////////////////////////////////

  public final void run()
  {
    // The lock is held for the whole loop and released only inside wait, so register, unregister
    // and the overview spy block while a scan runs.
    synchronized (registeredObjects)
    {
      while (isAlive)
      {
        try
        {
          long scanStartTicks = Clock.ticks();
          // Stays -1 if no cycled object contributes a next due time in this scan.
          long sleepTime = -1;
          // Starts at 100 and drops to any smaller cycle time. It is used as the wait only when
          // sleepTime stays -1, for example 50 ms if the only cycled object is a 50 ms Work still
          // executing.
          long minCycleTicks = 100 ;  // don't spin more often than this
          for (Enumeration e = registeredObjects.keys(); e.hasMoreElements();)
          {
            Object obj = e.nextElement();
            RegisteredObjectInfo info = registeredObjects.get(obj);
            if (info.cycleTime <= 0L)  // cycleTime <= 0 means no cycling
            {
              continue;
            }
            minCycleTicks = Math.min(info.cycleTime, minCycleTicks);
            long lastExecute = info.lastExecuteTicks;
            boolean isWork = obj instanceof Work;
            if (isWork)
            {
              Work work = (Work) obj;
              // A running Work is neither resubmitted nor counted in the sleep computation, so a
              // slow run is never queued twice.
              if (work.alive)  // don't submit work that is still being executed
              {
                continue;
              }
              // For Work, the due test uses the tick its last run finished. A 1000 ms cycle whose
              // run ended at tick 5000 is resubmitted at tick 6000 or later.
              lastExecute = work.lastExecuteTicks;
            }
            long currentTicks = Clock.ticks();
            // A negative tick means the object has never run, so it is submitted at once.
            if ((lastExecute < 0L) || ((currentTicks - lastExecute) >= info.cycleTime))
            {
              try
              {
                // process throws NotRunningException if the queue is gone; the outer Throwable
                // handler prints it and the loop goes on.
                process(obj);
              }
              catch (Exception ex)
              {
                throw ex;
              }
              // Records the submit tick, which feeds the sleep computation and the spy table.
              info.lastExecuteTicks = currentTicks;
            }
            // Example: submitted at tick 10000 with a 3000 ms cycle gives 3000 ms to wait. For a
            // Work this can be zero or negative, since its due test uses the later finish tick.
            long ticksTillNextExecute = (info.lastExecuteTicks + info.cycleTime) - currentTicks;
            if (sleepTime < 0L)
            {
              sleepTime = ticksTillNextExecute;
            }
            else
            {
              sleepTime = Math.min(sleepTime, ticksTillNextExecute);
            }
          }

          if (sleepTime < 0L)
          {
            sleepTime = minCycleTicks;
          }
          else if (sleepTime < 100)  // don't spin more often than this
          {
            // The floor stops a busy loop. Example: a Work submitted at tick 1000 with a 500 ms
            // cycle finishes at 1400. At tick 1600 it is not due (200 < 500), yet 1000 + 500 -
            // 1600 = -100, so the wait becomes 100.
            sleepTime = 100;
          }

          // Scan time excludes the wait; spyRegisteredOverview reads these under the same lock.
          lastScanTicks = Clock.ticks() - scanStartTicks;
          minScanTicks = Math.min(lastScanTicks, minScanTicks);
          maxScanTicks = Math.max(lastScanTicks, maxScanTicks);
          sumScanTicks += lastScanTicks;
          lastSleepTicks = sleepTime;
          sumSleepTicks += lastSleepTicks;
          numScans++;

          // wait releases the lock so register and unregister can proceed; their notifyAll ends
          // the wait early to force a rescan.
          registeredObjects.wait(sleepTime);
        }
        catch (InterruptedException e)
        {
          // normal case when the thread is interrupted during sleep.
        }
        catch (Throwable e)
        {
          // Printing and continuing keeps one failing scan from ending the monitor thread.
          e.printStackTrace();
        }
      }
    }
  }

  /**
   * Null while nothing is registered.
   */
  public Worker getWorker()
  {
    return worker;
  }

  /**
   * Left empty because register and unregister manage the pool's lifetime.
   */
  protected void startWorker() {}

  protected void stopWorker() {}

  /**
   * The prefix names the pool threads and, with "_CycleMonitor" appended, the monitor thread.
   */
  protected String getWorkerThreadName()
  {
    if (threadNamePrefix != null)
    {
      return threadNamePrefix;
    }
    return super.getWorkerThreadName();
  }

////////////////////////////////////////////////////////////////
// Spy
////////////////////////////////////////////////////////////////

  public void spy(SpyWriter out)
          throws Exception
  {
    // The cast depends on the parent being a BNiagaraNetwork, which isParentLegal requires.
    new SpyCyclicThreadPoolWorker((BNiagaraNetwork) getParent()).write(out);
  }

  /**
   * Write an overview of this object to the out stream.
   *
   * @param out the stream to write information out to.
   */
  public void spyRegisteredOverview(SpyWriter out)
          throws Exception
  {
    // Taking the lock keeps these statistics consistent with the monitor's updates.
    synchronized (registeredObjects)
    {
      out.startProps();
      out.trTitle("CyclicThreadPoolWorker", 2);
      int size = registeredObjects.size();
      out.prop("WorkWaitingInQueue", "" + ((queue != null) ? queue.size() : 0));
      out.prop("MaxWorkWaitingInQueue", "" + maxWorkInQueue);
      out.prop("RegisteredObjects", "" + size + " (see table below for complete listing)");
      out.prop("ScansCompleted", "" + numScans);
      out.prop("LastScanTicks", (lastScanTicks + " ms"));
      out.prop("MinScanTicks", (minScanTicks + " ms"));
      out.prop("MaxScanTicks", (maxScanTicks + " ms"));
      // The averages are shown only after at least one scan, avoiding division by zero; 4 scans
      // totaling 20 ms show 5.0.
      if (numScans > 0)
      {
        double avgScan = ((double) sumScanTicks / (double) numScans);
        out.prop("AvgScanTicks", (avgScan + " ms"));
      }
      out.prop("LastSleepTicks", (lastSleepTicks + " ms"));
      if (numScans > 0)
      {
        double avgScan = ((double) sumSleepTicks / (double) numScans);
        out.prop("AvgSleepTicks", (avgScan + " ms"));
      }
      out.endProps();
    }
  }

  /**
   * Write a table of registered objects to the out stream.
   * WARNING: You need to synchronize BCyclicThreadPoolWorker.registeredObjects before calling this method.
   *
   * @param out the stream to write information out to.
   */
  public void spyRegisteredObjects(SpyWriter out)
          throws Exception
  {
    int size = registeredObjects.size();

    if (size > 0)
    {
      out.startTable(true);
      out.trTitle("Registered Objects: " + BAbsTime.make(), 6);
      out.w("<tr>").th("Object").th("CycleTime").th("LastCycleExecute").th("alive").th(
              "lastWorkExecute").th("ticksBtwnExecutes").w("</tr>\n");
      Enumeration e = registeredObjects.keys();
      BAbsTime nowTime = BAbsTime.now();
      long nowTicks = Clock.ticks();
      BFacets showMillis = BFacets.make("showMilliseconds", true);
      while (e.hasMoreElements())
      {
        Object obj = e.nextElement();
        boolean isWork = (obj instanceof Work);
        Work w = isWork ? ((Work) obj) : null;
        RegisteredObjectInfo info = registeredObjects.get(obj);
        // Tick ages become wall-clock times by subtracting the elapsed ticks from now. A
        // lastExecuteTicks of 9000 read at tick 10000 shows one second before the current time.
        out.tr(obj.toString(), (info.cycleTime > 0) ? ("" + info.cycleTime + " ms") : "n/a",
               ((info.cycleTime > 0) && (info.lastExecuteTicks >= 0)) ? (BAbsTime.now().subtract(
                       BRelTime.make(Clock.ticks() - info.lastExecuteTicks)).toString(showMillis)) : "n/a",
               isWork ?
               ("" + w.alive) :
               "n/a",
               (isWork && (w.lastExecuteTicks >= 0)) ? (BAbsTime.now().subtract(
                       BRelTime.make(Clock.ticks() - w.lastExecuteTicks)).toString(showMillis)) : "n/a",
               (isWork && (w.ticksBetweenExecutes >= 0)) ?
               ("" + w.ticksBetweenExecutes) :
               "n/a");
      }
      out.endTable();
    }
  }

  /**
   * Write out the <code>ThreadPoolWorker</code>
   * @param out The stream to write information out to.
   * @throws Exception if there is a problem writing to the stream.
   */
  public void spyWorker(SpyWriter out)
          throws Exception
  {
    super.spy(out);
  }

  public void spyWorkInfo(SpyWriter out)
  {
    out.startProps()
       .prop("Spy Work: ", spyWorkEnabled ? "Enabled" : "Disabled");
    // While spy is disabled spyWorkMap is null, so this returns before touching it.
    if (!spyWorkEnabled)
    {
      out.endProps();
      return;
    }

    out.prop("Spy Work Limit: ", String.valueOf(spyWorkLimit))
       .prop("Max Work Time: ", BRelTime.make(maxWorkTime))
       .prop("Min Work Time: ", BRelTime.make(minWorkTime))
       .prop("Max Work: ", maxWorkName)
       .endProps();

    out.startTable(true);
    out.trTitle("Processed Work", 7);
    out.w("<tr>")
       .thTitle("Index")
       .thTitle("Name")
       .thTitle("Count")
       .thTitle("Last Submit")
       .thTitle("Max")
       .thTitle("Min")
       .thTitle("Avg Millis Btwn Submits")
       .w("</tr>");
    synchronized (spyWorkMap)
    {
      int index = 0;
      for (Iterator<String> keys = spyWorkMap.keySet().iterator(); keys.hasNext(); )
      {
        index++;
        String name = keys.next();
        SpyWorkInfo info = spyWorkMap.get(name);
        String nameHtml = name;
        // The link index is the 1-based insertion position that spyWorkStackTrace uses to find the
        // entry.
        if (spyWorkStackTracesEnabled)
        {
          StringBuffer buff = new StringBuffer();
          buff.append("<a href='spy:/niagaraNetwork/").append("threadPoolWorker")
              .append("/").append("work").append("/stack").append(index).append("'>").append(name).append("</a>");
          nameHtml = buff.toString();
        }
        // Entries submitted only once have count 0 and show "-" for the average.
        out.tr(String.valueOf(index),
               nameHtml,
               String.valueOf(info.count),
               info.last.toTimeString(BFacets.make("showMilliseconds", BBoolean.TRUE)),
               BRelTime.make(info.max),
               BRelTime.make(info.min),
               (info.count > 0) ? String.valueOf(info.totalMillisBtwnSubmits / info.count) : "-");
      }
    }
    out.endTable();
  }

  public void spyWorkStackTrace(int index, SpyWriter out)
  {
    SpyWorkInfo info = null;
    synchronized (spyWorkMap)
    {
      // The index is 1-based. The map's values come out in the same insertion order as the table
      // rows, so index 1 is the first row.
      if (spyWorkStackTracesEnabled && (index <= spyWorkMap.size()))
      {
        info = spyWorkMap.values().toArray(new SpyWorkInfo[0])[index - 1];
      }
    }
    if (info != null)
    {
      out.startProps()
         .prop("Spy Work Name: ", info.name)
         .endProps()
         .w("<p>This is the stack trace when the Work was submitted. It's not an error...")
         .w("<hr><pre>")
         .w(info.stackTrace)
         .w("</pre>");
    }
  }

////////////////////////////////////////////////////////////////
// Registered objects
////////////////////////////////////////////////////////////////

  class RegisteredObjectInfo
  {
    /**
     * Holds one registration's cycle time and last submit tick; -1 means never submitted.
     */
    RegisteredObjectInfo(long cycleTime)
    {
      this.cycleTime = cycleTime;
    }

    RegisteredObjectInfo(long cycleTime, long lastExecuteTicks)
    {
      this.cycleTime = cycleTime;
      this.lastExecuteTicks = lastExecuteTicks;
    }

    long cycleTime;
    long lastExecuteTicks = -1L;
  }

  /**
   * Wraps a Runnable to track whether it is running and when it last finished. Equality compares
   * the wrapped runnable by identity, and hashing uses its hashCode. That runnable is also the
   * coalesce key, and coalesce keeps the newer item.
   */
  static class Work
          implements Runnable, ICoalesceable
  {
    Work(Runnable runnable)
    {
      this.runnable = runnable;
    }

    public void run()
    {
      try
      {
        // The finally block clears the flag even when the run throws, so the monitor does not skip
        // this item forever.
        alive = true;
        runnable.run();
      }
      finally
      {
        alive = false;
        long now = Clock.ticks();
        // On the first run lastExecuteTicks is -1, so no interval is recorded until a prior run
        // exists.
        if (lastExecuteTicks >= 0L)
        {
          ticksBetweenExecutes = now - lastExecuteTicks;
        }
        lastExecuteTicks = now;
      }
    }

    public boolean equals(Object o)
    {
      if (o instanceof Work)
      {
        return runnable == ((Work) o).runnable;
      }
      return false;
    }

    public int hashCode()
    {
      return runnable.hashCode();
    }

    public String toString()
    {
      return runnable.toString();
    }

    public Object getCoalesceKey()
    {
      return runnable;
    }

    public ICoalesceable coalesce(ICoalesceable x)
    {
      return x;
    }

    Runnable runnable;
    /**
     * Written by pool threads and read by the monitor thread.
     */
    volatile boolean alive = false;
    volatile long lastExecuteTicks = -1L;
    /**
     * Stays -1 until the second run completes.
     */
    long ticksBetweenExecutes = -1L;
  }

  /**
   * The Hashtable's own monitor is the lock shared by registration, the monitor loop and the
   * overview spy.
   */
  Hashtable<Object, RegisteredObjectInfo> registeredObjects = new Hashtable<Object, RegisteredObjectInfo>();
  String threadNamePrefix = null;
  ThreadGroup threadGroup = null;
  
  /** default: 150,000 */
  int queueSize = AccessController.doPrivileged(new PrivilegedAction<Integer>()
  {
    public Integer run()
    {
      // Uses the system property if set, otherwise 150000.
      return Integer.getInteger("niagara.network.workerPool.queueSize", 150000);
    }
  });
  
  ThreadPoolWorker worker = null;
  Queue queue = null;
  boolean isAlive = false;
  Thread cycleMonitor = null;

  long lastScanTicks = 0;
  /**
   * Starts at Long.MAX_VALUE so the first scan sets it; until then the spy shows that raw value.
   */
  long minScanTicks = Long.MAX_VALUE;
  long maxScanTicks = Long.MIN_VALUE;
  long sumScanTicks = 0;
  long numScans = 0;

  
  long lastSleepTicks = 0;
  long sumSleepTicks = 0;
  int maxWorkInQueue = 0;
  
  /**
   * Static, so the property is read once when the class loads and later changes have no effect.
   */
  private static boolean spyWorkEnabled = AccessController.doPrivileged(new PrivilegedAction<Boolean>() {
    public Boolean run()
    {
      return Boolean.getBoolean("niagara.network.spywork");
    }
  });
  private static long spyWorkLimit = AccessController.doPrivileged(new PrivilegedAction<Long>() {
    public Long run()
    {
      return Long.getLong("niagara.network.spywork.limit", 1000L);
    }
  });
  private static boolean spyWorkStackTracesEnabled = AccessController.doPrivileged(new PrivilegedAction<Boolean>() {
    public Boolean run()
    {
      return Boolean.getBoolean("niagara.network.spywork.stacktrace");
    }
  });
  /**
   * Null when spy is disabled; process and spyWorkInfo check spyWorkEnabled before using it.
   */
  private Map<String, SpyWorkInfo> spyWorkMap = spyWorkEnabled ? new SpyWorkMap() : null;
  private static class SpyWorkMap extends LinkedHashMap<String, SpyWorkInfo>
  {
    /**
     * Evicts the oldest inserted key once size passes the limit; with the default 1000, the 1001st
     * distinct key drops the first.
     */
    protected boolean removeEldestEntry(Map.Entry<String, SpyWorkInfo> eldest)
    {
      return size() > spyWorkLimit;
    }
  }
  private static class SpyWorkInfo
  {
    private String name;
    private long count = 0;
    /**
     * Set at creation, so the first resubmit's interval is measured from the first submit.
     */
    private BAbsTime last = BAbsTime.now();
    private long totalMillisBtwnSubmits = 0;
    private volatile long max = 0;
    private volatile long min = Long.MAX_VALUE;
    private String stackTrace = "";
  }

  private class SpyWorkWrapper implements Runnable
  {
    private SpyWorkWrapper(Runnable r, SpyWorkInfo info)
    {
      this.r = r;
      this.info = info;
    }

    /**
     * Statistics are updated in finally, so runs that throw are timed too.
     */
    public void run()
    {
      long t0 = Clock.ticks();
      try
      {
        r.run();
      }
      finally
      {
        long t = Clock.ticks() - t0;
        if (t > info.max)
        {
          info.max = t;
        }
        if (t < info.min)
        {
          info.min = t;
        }
        if (t > maxWorkTime)
        {
          maxWorkTime = t;
          maxWorkName = r.toString();
        }
        if (t < minWorkTime)
        {
          minWorkTime = t;
        }
      }
    }

    /**
     * Returns the wrapped item's text, so names in the spy output match the keys recorded in
     * process.
     */
    public String toString()
    {
      return r.toString();
    }

    public int hashCode()
    {
      return r.hashCode();
    }

    public boolean equals(Object arg)
    {
      if (arg == null)
      {
        return false;
      }
      if (r == null)
      {
        return false;
      }
      return r.equals(arg);
    }

    protected Runnable r;
    private SpyWorkInfo info;
  }

  /**
   * Only created when the wrapped item is ICoalesceable, so the cast in asCoalesceable holds.
   */
  private class SpyWorkWrapperCoaleasable extends SpyWorkWrapper implements ICoalesceable {
    private SpyWorkWrapperCoaleasable(Runnable r, SpyWorkInfo info)
    {
      super(r, info);
    }

    public Object getCoalesceKey()
    {
      return asCoalesceable().getCoalesceKey();
    }

    public ICoalesceable coalesce(ICoalesceable x)
    {
      return asCoalesceable().coalesce(x);
    }

    private ICoalesceable asCoalesceable()
    {
      return (ICoalesceable) r;
    }

  }

  /**
   * Extremes across every spy-wrapped run in this worker, shown by spyWorkInfo.
   */
  private volatile long maxWorkTime = 0;
  private volatile long minWorkTime = Long.MAX_VALUE;
  private volatile String maxWorkName = " - ";
}
