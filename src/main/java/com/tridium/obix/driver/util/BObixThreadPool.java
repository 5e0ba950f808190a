/*
 * Runs posted Runnable requests on one ThreadPoolWorker fed by a CoalesceQueue. getWorker creates
 * the queue and the worker together on first use, and started calls it and starts the thread named
 * "Obix Worker". post enqueues requests only while running, and stopped stops the worker if one
 * exists.
 */
package com.tridium.obix.driver.util;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BThreadPoolWorker;
import javax.baja.util.CoalesceQueue;
import javax.baja.util.ThreadPoolWorker;
import javax.baja.util.Worker;

/**
 * BObixThreadPool acts as an interface to the actual ThreadPoolWorker
 * object.
 */

public class BObixThreadPool
    extends BThreadPoolWorker
{

  ////////////////////////////////////////////////////////////////
  // Identity
  ////////////////////////////////////////////////////////////////

  public Worker getWorker()
  {
    // The queue and the worker are created only together, on the first call. post therefore
    // depends on getWorker having run, which started guarantees.
    if (worker == null)
    {
      queue = new CoalesceQueue();
      worker = new ThreadPoolWorker(queue);
    }
    return worker;
  }

    
  public boolean post(Runnable request)
  {
    if (queue == null) 
    {
      // A post before any getWorker call fails loudly here rather than dropping the request.
      throw new IllegalStateException("Obix: Null queue, please report this.");
    }
    if (!isRunning())
    {
      // While not running, requests are refused with false instead of being queued.
      return false;
    }
  
    return queue.enqueue(request);
  }
  
  @Override
  public void started() throws Exception
  {
    super.started();
    // Creates the queue on start, so posts made after start find a queue.
    getWorker().start("Obix Worker"); 
  }
  
  @Override
  public void stopped() throws Exception
  {
    super.stopped();
    // Guards a stop that happens before any worker was created.
    if (worker != null)
    {
      worker.stop();
    }
  }
  

  protected String getWorkerThreadName()
  {
    // Matches the thread name passed to start in started.
    return "Obix Worker";
  }

  ///////////////////////////////////////////////////////////////
  // Fields
  ///////////////////////////////////////////////////////////////
  
  private ThreadPoolWorker worker;
  private CoalesceQueue queue;
  

  ///////////////////////////////////////////////////////////////
  // Define
  ///////////////////////////////////////////////////////////////

    /**
     * Returns the type of the implementing class.
     */
    @Override
    public Type getType()
    { 
        return TYPE;
    }

    public static final Type TYPE = Sys.loadType(BObixThreadPool.class);


}
