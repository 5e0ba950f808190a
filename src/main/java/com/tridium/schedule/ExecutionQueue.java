package com.tridium.schedule;

import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Map;

/**
 * ExecutionQueue manages a concurrent task queue.
 * Worker threads wait for requests on the queue
 * and execute them.
 *
 */
public class ExecutionQueue
{

  public ExecutionQueue(String threadName)
  {
    this.threadName = threadName;
  }

  public ExecutionQueue(String threadName, boolean autostart)
  {
    this.threadName = threadName;
    if (autostart) start();
  }

  public ExecutionQueue(String threadName, int minThreads, int maxThreads, int maxQueueSize)
  {
    this.threadName = threadName;
    this.minThreads = minThreads;
    this.maxThreads = maxThreads;
    this.maxQueueSize = maxQueueSize;
  }

  public synchronized Runnable dequeue()
  {
    // Each worker counts itself idle while waiting and busy again only after it takes a request,
    // matching the busy count createThread sets for a new thread.
    busyThreads--;
    while (queue.isEmpty())
    {
      // Threads above minThreads exit as soon as the queue is empty, so the pool shrinks back to
      // its minimum.
      if (totalThreads > minThreads) return killThread();
      if (!running) return killThread();
      try
      {
        // The timed wait makes an idle thread recheck its exit conditions every 10 s even if no
        // notify arrives.
        wait(10000L);
      }
      catch (Exception e){}
    }

    if (!running) return killThread();

    // now get work!
    Runnable ret = queue.removeFirst();
    busyThreads++;
    // Removed from the duplicate map when taken, so the same request can be queued again while it
    // is running.
    map.remove(ret);
    scheduleManager.dequeueSpy(ret);
    return ret;
  }

  public synchronized void clear()
  {
    queue.clear();
    map.clear();
  }

  public synchronized void enqueue(Runnable request)
     throws QueueFull
  {
    if (!running) throw new IllegalStateException();

    // max queue size? (0=no limit)
    if (maxQueueSize > 0)
      if (queue.size() >= maxQueueSize) throw new QueueFull();

    // just ignore duplicates
    if (map.containsKey(request)) return;

    map.put(request, request);
    queue.addLast(request);
    // A new thread starts only when every existing thread is busy and the pool is below
    // maxThreads.
    if (busyThreads == totalThreads && maxThreads > totalThreads) createThread();
    scheduleManager.enqueueSpy(request);
    notify();
  }

  public void start()
  {
    running = true;
    int i = minThreads;
    while (--i >= 0) createThread();
  }

  public synchronized void stop()
  {
    running = false;
    // Pending requests are discarded on stop, but a request already running is allowed to finish.
    clear();
    notifyAll();
  }

  private synchronized void createThread()
  {
    totalThreads++;
    busyThreads++;
    Thread thread = new RunThread(threadName);
    thread.setDaemon(true);
    thread.start();
  }

//////////////////////////////////////////////////////////////////////////
// Inner Class
//////////////////////////////////////////////////////////////////////////

  private class RunThread
    extends Thread
  {
    public RunThread(String name)
    {
      super(name);
      // Runs one step below the creating thread's priority, but never below MIN_PRIORITY.
      try { setPriority(Math.max(getPriority()-1, Thread.MIN_PRIORITY)); } catch (Exception e) {}
    }

    public void run()
    {
      Runnable r = dequeue();
      while (r != null)
      {
        try { r.run(); } catch (RuntimeException e) { e.printStackTrace(); }
        r = dequeue();
      }
    }
  }

  private Runnable killThread()
  {
    totalThreads--;
    // Must be called while holding the queue lock; returning null makes the worker's run loop
    // exit.
    return null;
  }

//////////////////////////////////////////////////////////////////////////
// Exceptions
//////////////////////////////////////////////////////////////////////////

  public static class QueueFull
    extends RuntimeException
  {
  }

  public static ScheduleSpyManager scheduleManager = new ScheduleSpyManager();

//////////////////////////////////////////////////////////////////////////
// Fields
//////////////////////////////////////////////////////////////////////////

  private String threadName;

  private int busyThreads;
  private Map<Runnable, Runnable> map = new Hashtable<>();
  private int maxQueueSize = 0;
  private int maxThreads = 1;
  private int minThreads = 1;
  private LinkedList<Runnable> queue = new LinkedList<>();
  private boolean running;
  private int totalThreads;
}
