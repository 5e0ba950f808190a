package com.tridium.mqttClientDriver.util;

import javax.baja.nre.annotations.Facet;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BFacets;
import javax.baja.sys.Context;
import javax.baja.sys.NotRunningException;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BWorker;
import javax.baja.util.CoalesceQueue;
import javax.baja.util.IFuture;
import javax.baja.util.Worker;

/**
 * This class spawn worker thread to process messages. 
 * The queue size of the worker is taken from the {@code maxQueueSize} property.
 *
 */
@NiagaraType

@NiagaraProperty (
   name = "maxQueueSize",
   type = "int",
   defaultValue = "1000",
   facets = 
   {
     @Facet(name="BFacets.MIN", value = "10"),
     @Facet(name="BFacets.MAX", value = "1000")
   }
 )
public class BMqttWorker
   extends BWorker
{

////////////////////////////////////////////////////////////////
// Property "maxQueueSize"
////////////////////////////////////////////////////////////////
  
  /**
   * This will set the maximum queue size for the worker.
   * Default value of {@code maxQueueSize} is 1000.
   * Min value = 10 and Max value = 2000.
   *
   */
  public static final Property maxQueueSize = newProperty(0, 1000, BFacets.make(BFacets.make("min", 10), BFacets.make("max", 2000)));
  
  /**
   * This method will return the value of {@code maxQueueSize} which indicates 
   * the queue size configured for a worker.
   *
   */
  public int getMaxQueueSize() { return getInt(maxQueueSize); }
  
  /**
   * This method will set the value of {@code maxQueueSize}.
   * Default value of {@code maxQueueSize} is 1000.
   * Min value = 10 and Max value = 2000.
   *
   */
  public void setMaxQueueSize(int v) { setInt(maxQueueSize, v, null); }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  
  /**
   * This holds the type information of this class.
   *
   */
  public static final Type TYPE = Sys.loadType(BMqttWorker.class);
  
  
  
  /**
   * It returns an instance of {@code Worker} 
   * if the instance of a {@code Worker object} is not created, 
   * it also creates the instance of the worker object 
   * with the queue size as maximum queue size.
   * @return  Worker
   */
  public Worker getWorker()
  {
    // The queue is created lazily with the size read at this moment, so a later size change only
    // applies after queue and worker are cleared, as changed() does.
    if(worker == null)
    {
      queue = new CoalesceQueue(getMaxQueueSize());
      worker = new Worker(queue);
    }
    return worker ;
  }
  
  /**
   * This method will use for posting the message to worker thread.
   * @param r   Runnable
   * @return IFuture
   */
  public IFuture postAsync(Runnable r)
  {
    // A null queue means getWorker() has not run yet, so work posted before startup is rejected
    // rather than lost.
    if (!isRunning() || queue == null)
    {
      throw new NotRunningException();
    }

    // Since the queue is a CoalesceQueue, the posted runnable can merge with an equal queued item.
    // No future is tracked, so callers always get null.
    queue.enqueue(r);
    return null;
  }
  
  /**
   * 
   * This method is call when a change is made to this object 
   * such as when a property is added, removed, or modified.
   *
   * @param cx    context 
   * @param property the changed property
   */
  @Override
  public void changed(Property property, Context cx)
  {
    super.changed(property, cx);
    
    // While stopped there is nothing to rebuild; the new size is used the next time getWorker()
    // creates the queue.
    if (!isRunning())
    {
      return;
    }
    
    
    // If the value of the max queue size changes, then the queue and worker thread need to be recreated.
    if (property.equals(maxQueueSize) && queue != null)
    {
      // Stop the old worker before dropping its queue, so no thread keeps draining a queue that is
      // no longer referenced.
      stopWorker();
      queue = null;
      worker = null;
      
      getWorker();
      startWorker();
    }
  }
  
  protected CoalesceQueue queue ;
  protected Worker worker ;
  
}
