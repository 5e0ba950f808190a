/*
 * Runs view event work either on one shared background worker thread or directly on the caller's
 * thread, chosen once by the niagara.wbView.processEventsAsync system property. The single
 * instance is created on the first getInstance call. In async mode its constructor starts a worker
 * over a queue and registers a spy page. The two "Later" helpers wrap view registration and table
 * reloads as runnables passed to invokeLater.
 */
package com.tridium.workbench.util;

import com.tridium.sys.Nre;

import java.security.AccessController;
import java.security.PrivilegedAction;

import javax.baja.spy.SpyDir;
import javax.baja.spy.SpyWriter;
import javax.baja.sys.BComponent;
import javax.baja.util.Queue;
import javax.baja.util.Worker;
import javax.baja.workbench.component.table.BComponentTable;
import javax.baja.workbench.view.BWbComponentView;

/**
 * A singleton that runs view event work on one shared worker thread,
 * or inline when async processing is disabled.
 */
public class WbViewEventWorker
{

  private WbViewEventWorker()
  {
    // The queue, worker and spy page are created only in async mode; otherwise the fields stay
    // null.
    if (processEventsAsync)
    {
      queue = new Queue();
      worker = new Worker(queue);
      worker.start("WbViewEventWorker");
      Nre.spySysManagers.add("WbViewEventWorker", new WorkerPage());
    }
  }

  private static class SingletonHolder
  {
    /**
     * Built on the first getInstance call, with JVM class initialization keeping creation to one
     * instance.
     */
    public static final WbViewEventWorker INSTANCE = new WbViewEventWorker();
  }

  public static WbViewEventWorker getInstance()
  {
    return SingletonHolder.INSTANCE;
  }

  public void invokeLater(Runnable r)
  {
    if (processEventsAsync)
    {
      // Async work runs later on the worker thread, while sync work finishes before invokeLater
      // returns.
      queue.enqueue(r);
    }
    else
    {
      r.run();
    }
  }

  public final void registerForComponentEventsLater(
    final BWbComponentView view,
    final BComponent comp,
    final int depth)
  {
    invokeLater(new Runnable()
    {
      public void run()
      {
        view.registerForComponentEvents(comp, depth);
      }
    });
  }

  public final void reloadLater(final BComponentTable componentTable)
  {
    invokeLater(new Runnable()
    {
      public void run()
      {
        componentTable.reload();
      }
    });
  }


  private Worker worker;
  private Queue queue;
  /**
   * Defaults to "true". Any value other than exactly "true" makes every call run inline.
   */
  private static final boolean processEventsAsync =
    AccessController.doPrivileged(new PrivilegedAction<String>()
    {
      public String run()
      {
        return System.getProperty("niagara.wbView.processEventsAsync", "true");
      }
    }).equals("true");

  public class WorkerPage extends SpyDir
  {
    public void write(SpyWriter out) throws Exception
    {
      if (worker != null)
      {
        worker.spy(out);
      }
    }
  }
}
