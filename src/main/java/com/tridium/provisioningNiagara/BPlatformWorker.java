/*
 * Runs the connection's queued work on its own thread: getWorker lazily creates a coalescing queue
 * of 1000 and its Worker, and postAsync enqueues onto it, throwing NotRunningException when
 * stopped or before the queue exists.
 */
package com.tridium.provisioningNiagara;

import javax.baja.sys.NotRunningException;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BWorker;
import javax.baja.util.CoalesceQueue;
import javax.baja.util.IFuture;
import javax.baja.util.Worker;

public class BPlatformWorker extends BWorker
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BPlatformWorker.class);

  public IFuture postAsync(Runnable run)
  {
    if (isRunning() && (queue != null))
    {
      queue.enqueue(run);
      return null;
    }
    else
    {
      throw new NotRunningException();
    }
  }

  public Worker getWorker()
  {
    if (worker == null)
    {
      queue = new CoalesceQueue(1000);
      worker = new Worker(queue);
    }
    return worker;
  }

  protected String getWorkerThreadName()
  {
    // The thread is named after the worker's grandparent, the station when the parent is a
    // BPlatformConnection.
    return "PlatformWorker:" + getParent().getParent().getName();
  }

  CoalesceQueue queue;   // lazily initialized
  Worker worker;

}
