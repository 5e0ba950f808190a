/*
 * Computes a table's contents on a separate thread while the requesting web thread waits, and
 * keeps finished workers in a static cache so later requests for the same scope can reuse them.
 * startAndWait and run hand off through a private monitor: run holds it for the whole computation,
 * so a waiting caller wakes only once contents are set or cleared. A global running count, guarded
 * by the cache map's lock, caps concurrent workers at a quarter of the web server's thread limit,
 * and callers over the cap get a client-side poll. A daemon CacheCleaner expires entries not
 * touched within CACHE_LIFE, trims the cache toward CACHE_THRESHOLD and exits when the cache is
 * empty.
 */
package com.tridium.smartTableHx;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.hx.HxOp;
import javax.baja.hx.HxUtil;
import javax.baja.nre.util.Array;
import javax.baja.nre.util.SortUtil;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BInteger;
import javax.baja.sys.BObject;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Sys;
import javax.baja.web.BWebServer;
import javax.baja.web.BWebService;

/**
 * contents is calculated in the thread and displayed by FinishTableCommand.
 */
public class FinishTableThread
  extends Thread
{

  //////////////////////////////////////////////////////////////////////////
  // Constructors
  //////////////////////////////////////////////////////////////////////////

  private FinishTableThread()
  {
    // Leaves every field at its default, so running is false and finishableTable is null.
    super("FinishTableThread");
  }

  public FinishTableThread(IFinishableTable finishableTable)
  {
    this(finishableTable, false);
  }

  /**
   * running starts true before the thread is started, so an unstarted worker already counts as
   * busy to the cache and to FinishTableCommand.
   */
  public FinishTableThread(IFinishableTable finishableTable, boolean cachePage)
  {
    super("FinishTableThread");
    this.running = true;
    this.started = false;
    this.finishableTable = finishableTable;
    this.contents = null;
    this.cachePage = cachePage;
    this.used = false;
  }

  //////////////////////////////////////////////////////////////////////////
  // Public API
  //////////////////////////////////////////////////////////////////////////

  public void startAndWait(HxOp op, FinishTableCommand command)
    throws Exception
  {
    // The slot reserved here is given back in run's finally block, or right below when the thread
    // had already been started. When no slot is free, the client re-fires the command after 750 ms
    // and this thread stays unstarted.
    if (!increaseRunningCount())
    {
      if (LOGGER.isLoggable(Level.FINE))
        LOGGER.fine("try again later");

      StringBuilder code = new StringBuilder();
      code.append("setTimeout('hx.fireEvent(\"");
      code.append(op.getPath());
      code.append("\",\"");
      code.append(command.getId());
      code.append("\");', 750);");
      op.getHtmlWriter().w(code.toString());
      return;
    }

    // start() is called while holding the monitor, and run synchronizes on it too, so run cannot
    // begin computing until this caller releases the monitor in wait(). That order keeps notifyAll
    // from firing before the wait. A second caller arriving during the computation blocks here
    // until run finishes.
    synchronized(monitor)
    {
      if (getState() == State.NEW)
      {
        if (LOGGER.isLoggable(Level.FINE))
          LOGGER.fine("start thread");
        this.op = op;
        start();
      }
      else
      {
        // This caller did not start the thread, so the slot taken above is returned at once.
        decreaseRunningCount();
        if (LOGGER.isLoggable(Level.FINE))
          LOGGER.fine("thread already started");
      }

      try
      {
        // Skips waiting when the worker has already finished, since its notifyAll will not come
        // again.
        if (running)
        {
          monitor.wait();
        }
      }
      catch(InterruptedException e)
      {
        if (LOGGER.isLoggable(Level.FINE))
          LOGGER.fine("InterruptedException");
      }

      // Null contents mean the worker failed, was killed or was interrupted, so the client is told
      // to poll again in 750 ms.
      if (contents == null)
      {
        if (LOGGER.isLoggable(Level.FINE))
          LOGGER.fine("no contents, try again later");

        StringBuilder code = new StringBuilder();
        code.append("setTimeout('hx.fireEvent(\"");
        code.append(op.getPath());
        code.append("\",\"");
        code.append(command.getId());
        code.append("\");', 750);");
        op.getHtmlWriter().w(code.toString());
      }
    }
  }

  public void run()
  {
    synchronized(monitor)
    {
      // Set under the monitor, so FinishTableCommand can tell a computing worker from one that was
      // created but never got a running slot.
      started = true;

      try
      {
        contents = finishableTable.writeContents(op);
        if (!running)
          contents = null; // killed meanwhile, contents may be incomplete
        // SLEEP_TIME comes from the niagara.smartTable.sleep property and defaults to 0. The sleep
        // happens while holding the monitor, so waiting callers are released only after it ends.
        if (SLEEP_TIME > 0)
        {
          if (LOGGER.isLoggable(Level.FINE))
            LOGGER.fine("sleeping for " + SLEEP_TIME);
          Thread.sleep(SLEEP_TIME);
        }

        // cache (at least) the requested page
        if (cachePage && contents != null &&
            finishableTable instanceof BHxSmartTableView)
        {
          // hashCode is called only for its side effects; its result is discarded.
          contents.hashCode();

          BHxSmartTableView sView = (BHxSmartTableView)finishableTable;

          int page = sView.getPage(op);
          int pageSize = sView.getPageSize(op);
          // The page index is zero-based, so view page 1 maps to getPage(0, pageSize).
          TableContents pData = contents.getPage(page - 1, pageSize);

          // force full caching of the page
          pData.hashCode();

          if (sView.supportsPagination(op))
          {
            // kick off the cache cleaner here
            startCacheCleaner();
          }
        }
      }
      catch(InterruptedException e)
      {
        contents = null;
        if (LOGGER.isLoggable(Level.FINE))
          LOGGER.fine("InterruptedException");
        return;
      }
      catch(Throwable e)
      {
        contents = null;

        // An interrupt that arrives wrapped in a BajaRuntimeException is treated like a direct
        // interrupt: it is neither logged nor stored.
        if (e instanceof BajaRuntimeException &&
            e.getCause() instanceof InterruptedException)
        {
          if (LOGGER.isLoggable(Level.FINE))
            LOGGER.fine("InterruptedException");
          return;
        }

        LOGGER.log(Level.SEVERE, "Cannot write contents", e);
        // The stored error is what FinishTableCommand.handleException later renders for this
        // scope.
        op.getRequest().getSession().setAttribute(op.scope("finishTableException"), e);
      }
      finally
      {
        // Runs on every exit path. It drops the op reference, marks the worker finished, releases
        // its running slot and wakes every caller waiting on the monitor.
        op = null;
        running = false;
        decreaseRunningCount();
        monitor.notifyAll();
      }
    }
  }

  /**
   * kill this thread.
   */
  public void kill()
  {
    // Clearing running makes run discard whatever writeContents returns, and interrupt breaks a
    // sleep or wait inside the worker with InterruptedException.
    running = false;
    killed = true;
    interrupt();
  }

  /**
   * Pause this Thread.
   */
  public void pause()
  {
    paused = true;
    kill();
  }

  public String toString()
  {
    return "" + ticks;
  }

  //////////////////////////////////////////////////////////////////////////
  // maintaining the cache
  //////////////////////////////////////////////////////////////////////////

  /** whether the contents should be cached */
  boolean cachePage = false;

  /**
   * make sure this was used at least once or is one run through the
   * caching cycle old.
   */
  boolean used = false;

  /** when this entry was last accessed */
  BAbsTime touch = BAbsTime.NULL;

  public static void add(FinishTableThread ftt, HxOp op)
  {
    add(ftt, op, false);
  }

  /**
   * Entries are keyed by SmartCommand.universalScope with an empty name, the same key that get and
   * remove use. With onlyIfEmpty an existing entry is kept, yet the passed worker's touch time is
   * still updated. Each call makes sure the cleaner thread is running.
   */
  static void add(FinishTableThread ftt, HxOp op, boolean onlyIfEmpty)
  {
    String key = SmartCommand.universalScope("", op);
    if (LOGGER.isLoggable(Level.FINER))
      LOGGER.finer("FinishTableThread add:" + key);

    synchronized(values)
    {
      if (!onlyIfEmpty || values.get(key) == null)
      {
        values.put(key, ftt);
      }
      if (ftt != null)
        ftt.touch = BAbsTime.now();
    }
    startCacheCleaner();
  }

  public static FinishTableThread remove(HxOp op)
  {
    String key = SmartCommand.universalScope("", op);
    if (LOGGER.isLoggable(Level.FINER))
      LOGGER.finer("FinishTableThread remove:" + key);

    FinishTableThread ftt;
    synchronized(values)
    {
      ftt = values.remove(key);
    }
    return ftt;
  }

  public static FinishTableThread get(HxOp op)
  {
    String key = SmartCommand.universalScope("", op);

    FinishTableThread ftt;
    synchronized(values)
    {
      ftt = values.get(key);
      if (ftt != null)
        ftt.touch = BAbsTime.now();
    }
    return ftt;
  }

  /**
   * A lookup marks a finished worker as used, which makes it a candidate for size trimming in the
   * cleaner. An entry that is neither running nor holding contents of at most contentsThreshold
   * records is removed from the cache but still returned to the caller. When the cache holds more
   * than CACHE_THRESHOLD entries, the cleaner is woken early through CACHE_LIFE.
   */
  static FinishTableThread get(HxOp op, int contentsThreshold)
  {
    String key = SmartCommand.universalScope("", op);

    int size = 0;
    FinishTableThread ftt = null;
    synchronized(values)
    {
      ftt = values.get(key);
      if (ftt != null)
      {
        if (!ftt.running)
          ftt.used = true;
        // keep it while it is running or while its contents are small enough to cache
        if (ftt.running ||
            (ftt.contents != null &&
             ftt.contents.getRecordCount() <= contentsThreshold))
        {
          ftt.touch = BAbsTime.now();
        }
        else
        {
          values.remove(key);
        }
      }
      size = values.size();
    }

    if (size > CACHE_THRESHOLD &&
        CACHE_THRESHOLD > 0)
    {
      synchronized (CACHE_LIFE)
      {
        CACHE_LIFE.notify();
      }
    }

    return ftt;
  }

  /**
   * Start the cache cleaner thread.
   */
  private static void startCacheCleaner()
  {
    // Checked and set under the values lock, the same lock held when the reference is cleared, so
    // at most one cleaner is referenced at a time.
    synchronized(values)
    {
      if (cacheCleaner == null)
      {
        LOGGER.fine("FinishTableCacheCleaner start");

        cacheCleaner = new CacheCleaner();
        cacheCleaner.start();
      }
    }
  }

  static void removeCacheCleaner()
  {
    synchronized(values)
    {
      cacheCleaner = null;
    }
  }

  static class CacheCleaner
    extends Thread
  {
    public CacheCleaner()
    {
      super("FinishTableCacheCleaner");
      // A daemon thread, so it never keeps the JVM alive.
      setDaemon(true);
    }

    public void run()
    {
      try
      {
        while(true)
        {
          BAbsTime a = BAbsTime.now();
          synchronized(CACHE_LIFE)
          {
            // Waits for CACHE_LIFE unless get notifies on CACHE_LIFE because the cache grew past
            // CACHE_THRESHOLD.
            CACHE_LIFE.wait(CACHE_LIFE.getMillis());
          }
          BAbsTime b = BAbsTime.now();

          // a.delta(b) is the time spent waiting. Example: woken after 3 s, the cleaner sleeps 7 s
          // more, and the 100 ms floor applies when the wait was just under 10 s. DEBUG skips this
          // gap.
          long difference = a.delta(b).getMillis();
          // wait at least 10s between passes
          if (difference < 10 * 1000 && !DEBUG)
          {
            Thread.sleep(Math.max(10 * 1000 - difference, 100));
          }

          synchronized(values)
          {
            int size = values.size();
            // An empty cache ends the thread. Clearing the reference lets the next add or cached
            // run start a new cleaner.
            if (size <= 0)
            {
              removeCacheCleaner();
              return;
            }

            String[] keys = values.keySet().toArray(new String[values.keySet().size()]);
            if (LOGGER.isLoggable(Level.FINE))
            {
              LOGGER.fine("FinishTableCacheCleaner size:" + keys.length);
              if (LOGGER.isLoggable(Level.FINER))
              {
                for (int i = 0; i < keys.length; ++i)
                {
                  LOGGER.finer("FinishTableCacheCleaner still active:" + keys[i]);
                }
              }
            }

            Array<String> usedKeys = new Array<String>(String.class);
            Array<BAbsTime> lastTouched = new Array<BAbsTime>(BAbsTime.class);

            // Start out by eliminating the old entries
            for (int i = 0; i < keys.length; ++i)
            {
              FinishTableThread ftt = values.get(keys[i]);
              // Entries never touched, or touched within the last CACHE_LIFE, are kept; older
              // entries and null entries are removed. Only kept entries that are used become
              // candidates for the size trim below, so unused entries stay until they expire.
              if (ftt != null &&
                  (ftt.touch == BAbsTime.NULL ||
                   !ftt.touch.isBefore(BAbsTime.now().subtract(CACHE_LIFE))))
              {
                // unused entries are kept - maybe they get used this time round.
                if (ftt.used)
                {
                  usedKeys.add(keys[i]);
                  lastTouched.add(ftt.touch);
                }
              }
              else
              {
                values.remove(keys[i]);
                --size;
              }
            }

            // kill some old ones if too many are left
            if (size > CACHE_THRESHOLD &&
                CACHE_THRESHOLD > 0)
            {
              // Sorts the used keys by their touch times and removes the first ones, only enough
              // to bring the count down to CACHE_THRESHOLD. Example: with a threshold of 100, 130
              // entries and 20 used ones, 20 are removed and 110 remain. A threshold of 0 or less
              // disables trimming.
              String[] oldestKeys = usedKeys.trim();
              BAbsTime[] sortBy = lastTouched.trim();
              SortUtil.sort(sortBy, oldestKeys);

              int numToDelete = Math.min(oldestKeys.length,
                                         size - CACHE_THRESHOLD);

              for (int i = 0; i < numToDelete; ++i)
              {
                values.remove(oldestKeys[i]);
              }
            }
            else if (values.size() <= 0)
            {
              // nothing left, stop the cache cleaner.
              removeCacheCleaner();
              return;
            }
          }
        }
      }
      catch (Exception e)
      {
        // Any failure clears the registration, so a later add can start a fresh cleaner.
        removeCacheCleaner();
        e.printStackTrace();
      }
      finally
      {
        LOGGER.fine("FinishTableCacheCleaner complete");
      }
    }
  }

  //////////////////////////////////////////////////////////////////////////
  // Attributes
  //////////////////////////////////////////////////////////////////////////

  private boolean increaseRunningCount()
  {
    // Shares the cache map's lock, so the count is never changed at the same time as the cache or
    // the cleaner reference.
    synchronized(values)
    {
      if (runningCount >= getMaxConcurrent())
        return false;
      ++runningCount;
      if (LOGGER.isLoggable(Level.FINE))
        LOGGER.fine("countIncrease: " + runningCount);
      return true;
    }
  }

  private void decreaseRunningCount()
  {
    synchronized(values)
    {
      --runningCount;
      if (LOGGER.isLoggable(Level.FINE))
        LOGGER.fine("countDecrease: " + runningCount);
    }
  }

  public static int getMaxConcurrent()
  {
    // Example: maxThreads 50 gives floor(12.5) = 12 workers, and any positive limit below 8 gives
    // 1. The limit is read from the web service on every call.
    int maxConcurrent = Math.max(1, (int)Math.floor(getMaxWebServiceThreads() / 4.));
    if (LOGGER.isLoggable(Level.FINE))
      LOGGER.fine("maxConcurrent:" + maxConcurrent);

    return maxConcurrent;
  }

  /**
   * Uses the maxThreads slot of the first web server child that holds an integer there, and falls
   * back to 1 when none does.
   */
  public static int getMaxWebServiceThreads()
  {
    BWebService webService = (BWebService)Sys.getService(BWebService.TYPE);
    BWebServer[] servers = (BWebServer[])webService.getChildren(BWebServer.class);
    for (int i = 0; i < servers.length; ++i)
    {
      BObject o = servers[i].get("maxThreads");
      if (o instanceof BInteger)
        return ((BInteger)o).getInt();
    }
    return 1;
  }

  /**
   * Lock for the hand-off between startAndWait and run; contents, started and running are written
   * under it by run.
   */
  private Object monitor = new Object();

  public IFinishableTable finishableTable;

  public TableContents contents;
  /**
   * Volatile because kill and FinishTableCommand read or clear it from other threads without
   * holding the monitor.
   */
  public volatile boolean running;
  public boolean started;

  public boolean paused = false;
  public boolean killed = false;
  public long ticks;

  /**
   * The request the worker computes for; set just before start and cleared when run finishes.
   */
  HxOp op;

  /**
   * Cache of workers keyed by universal scope. Its lock also guards runningCount and cacheCleaner.
   */
  private static final Map<String, FinishTableThread> values = new HashMap<String, FinishTableThread>();
  private static CacheCleaner cacheCleaner = null;
  private static volatile int runningCount = 0;
  /** time threads are cached */
  static final BRelTime CACHE_LIFE = BRelTime.make(HxUtil.getPollFreq() * 12);
  /** the number of cache entries above which the oldest used entries are removed */
  static final int CACHE_THRESHOLD = AccessController.doPrivileged((PrivilegedAction<Integer>)() -> Integer.getInteger("niagara.smartTable.cache.threshold", 100));
  /** the maximum number of records per cache entry */
  static final int CACHE_ENTRY_MAX_SIZE = AccessController.doPrivileged((PrivilegedAction<Integer>)() -> Integer.getInteger("niagara.smartTable.cache.maxSizePerEntry", 1000));
  /** period to wait before notifying waiting threads */
  static int SLEEP_TIME = AccessController.doPrivileged((PrivilegedAction<Integer>)() -> Integer.getInteger("niagara.smartTable.sleep", 0));

  final static Logger LOGGER = Logger.getLogger("com.tridium.smartTableHx");

  /**
   * Only skips the cleaner's minimum 10 s gap between passes.
   */
  private static boolean DEBUG = false;
}
