/*
 * Station service that supports system indexing work. It owns a bounded queue drained by a thread
 * pool, offered to index components through an Executor, and links a time trigger that fires the
 * retryFailedIndexes action. enabled creates and starts the queue, pool and executor and links the
 * trigger; disabled unlinks the trigger and stops the pool; service start and stop drive both. The
 * retry action finds the BSystemIndexer components below the service and invokes their own retry
 * action. Static counters filled by updateStatistics appear on the spy page, and license answers
 * are cached per station across all instances.
 */
package com.tridium.systemIndex;

import com.tridium.systemDb.BSystemDbService;
import com.tridium.util.ComponentTreeCursor;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.Executor;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.control.trigger.BIntervalTriggerMode;
import javax.baja.control.trigger.BTimeTrigger;
import javax.baja.license.Feature;
import javax.baja.naming.BOrd;
import javax.baja.naming.BOrdList;
import javax.baja.nre.annotations.Facet;
import javax.baja.nre.annotations.NiagaraAction;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.spy.SpyWriter;
import javax.baja.sys.Action;
import javax.baja.sys.BAbstractService;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIcon;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.LocalizableRuntimeException;
import javax.baja.sys.Property;
import javax.baja.sys.SlotCursor;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BIRestrictedComponent;
import javax.baja.util.BServiceContainer;
import javax.baja.util.CoalesceQueue;
import javax.baja.util.Queue;
import javax.baja.util.QueueFullException;
import javax.baja.util.ThreadPoolWorker;

/**
 * System Index Query Service.
 *
 */

@NiagaraType
@NiagaraProperties({
  // The pool never runs with fewer than MIN_POOL_SIZE threads, even if this value is set lower.
  @NiagaraProperty(
    name = "maxConcurrentIndexExecutions",
    type = "int",
    defaultValue = "50",
    facets = @Facet(name = "BFacets.MIN", value = "5")
  ),
  @NiagaraProperty(
    name = "retryTrigger",
    type = "BTimeTrigger",
    defaultValue = "new BTimeTrigger(BIntervalTriggerMode.make(BRelTime.makeHours(1)))"
  ),
})
@NiagaraAction(
  name = "retryFailedIndexes"
)
public final class BSystemIndexService
  extends BAbstractService
  implements BIRestrictedComponent
{

//region Property "maxConcurrentIndexExecutions"

  /**
   * Slot for the <code>maxConcurrentIndexExecutions</code> property.
   * @see #getMaxConcurrentIndexExecutions
   * @see #setMaxConcurrentIndexExecutions
   */
  public static final Property maxConcurrentIndexExecutions = newProperty(0, 50, BFacets.make("min", 5));

  /**
   * Get the <code>maxConcurrentIndexExecutions</code> property.
   * @see #maxConcurrentIndexExecutions
   */
  public int getMaxConcurrentIndexExecutions() { return getInt(maxConcurrentIndexExecutions); }
  
  /**
   * Set the <code>maxConcurrentIndexExecutions</code> property.
   * @see #maxConcurrentIndexExecutions
   */
  public void setMaxConcurrentIndexExecutions(int v) { setInt(maxConcurrentIndexExecutions, v, null); }

//endregion Property "maxConcurrentIndexExecutions"

//region Property "retryTrigger"

  /**
   * Slot for the <code>retryTrigger</code> property.
   * @see #getRetryTrigger
   * @see #setRetryTrigger
   */
  public static final Property retryTrigger = newProperty(0, new BTimeTrigger(BIntervalTriggerMode.make(BRelTime.makeHours(1))), null);

  /**
   * Get the <code>retryTrigger</code> property.
   * @see #retryTrigger
   */
  public BTimeTrigger getRetryTrigger() { return (BTimeTrigger)get(retryTrigger); }
  
  /**
   * Set the <code>retryTrigger</code> property.
   * @see #retryTrigger
   */
  public void setRetryTrigger(BTimeTrigger v) { set(retryTrigger, v, null); }

//endregion Property "retryTrigger"

//region Action "retryFailedIndexes"

  /**
   * Slot for the <code>retryFailedIndexes</code> action.
   * @see #retryFailedIndexes()
   */
  public static final Action retryFailedIndexes = newAction(0, null);
  
  /**
   * Invoke the <code>retryFailedIndexes</code> action.
   * @see #retryFailedIndexes
   */
  public void retryFailedIndexes() { invoke(retryFailedIndexes, null, null); }

//endregion Action "retryFailedIndexes"

//region Type

  @Override
  public Type getType() { return TYPE; }

  public static final Type TYPE = Sys.loadType(BSystemIndexService.class);

//endregion Type

//region Action Implementations


  public void doRetryFailedIndexes(Context cx)
  {
    // Does nothing unless the service is operational, so a trigger that fires while it is not is
    // ignored.
    if (isOperational())
    {
      // Steps through components under this service, stopping at each BSystemIndexer.
      ComponentTreeCursor cur = new ComponentTreeCursor(this, cx);
      while (cur.next(BSystemIndexer.class))
      {
        BSystemIndexer indexer = (BSystemIndexer)cur.get();
        try 
        {
          // Indexers that are unoperational, or whose shouldRetryFailedIndexes returns false, are
          // skipped. The retry is invoked as the indexer's action, with the caller's context.
          if (!indexer.isUnoperational() && indexer.shouldRetryFailedIndexes(cx))
          {
            log.fine(
                  () -> { return "retryFailedIndexes() called on "+indexer.toPathString(); });
            indexer.invoke(BSystemIndexer.retryFailedIndexes, null, cx);
          }
        }
        catch (Exception ex)
        {
          // Errors are caught and logged per indexer, so one failing check does not stop the rest
          // of the walk.
          log.log(Level.SEVERE, ex, ()->"Retry check failed for "+ indexer.toPathString());
        }
      }
    }
  }  
  
//endregion Action Implementations

//region Service Interface

  public Type[] getServiceTypes()
  {
    return serviceTypes;
  }

  private static final Type[] serviceTypes =
  {
    TYPE
  };
  
  public void serviceStarted()
    throws Exception
  {
    // Only an operational service creates its worker, while stopping always tears it down.
    if (isOperational())
      enabled();
  }

  public void serviceStopped()
    throws Exception
  {
    disabled();
  }

//endregion Service Interface

//region BComponent Interface

  public void started() throws Exception
  {
    // Starting the component takes the same path as starting the service.
    serviceStarted();
  }
  
  protected void enabled()
  {
    // The link is added as a dynamic property named retryLink only if it is absent, so enabling
    // again does not add a duplicate; disabled removes it.
    if (getProperty("retryLink") == null)
    {
      BTimeTrigger t = getRetryTrigger();
      linkTo("retryLink", t, BTimeTrigger.fireTrigger, retryFailedIndexes);
    }
    // executor is non-null only between a successful enable and the next disable, which keeps a
    // second enable from building another pool.
    if (isOperational() && executor == null)
    {
      int maxPoolSize = getMaxConcurrentIndexExecutions();
      // A configured value of 3, for example, becomes 5.
      if (maxPoolSize < MIN_POOL_SIZE)
        maxPoolSize = MIN_POOL_SIZE;

      // Queue and worker survive disable, so a later enable reuses them and only restarts the
      // worker.
      if(queue == null)
        queue = new CoalesceQueue(queueSize < 1 ? DEFAULT_QUEUE_SIZE : queueSize);
      if(worker == null)
        worker = new ThreadPoolWorker(queue);
      // The thread count is set before start, and only when the worker is not already running.
      if (!worker.isRunning())
      {
        worker.setMaxThreads(maxPoolSize);
        worker.start("SystemIndexWorker");
      }
      // The executor wraps the same queue the worker drains, so tasks handed to it run on the
      // pool.
      executor = new SystemIndexExecutor(queue);
    }
  }
  
  protected void disabled()
  {
    Property retryLink = getProperty("retryLink");
    if (retryLink != null)
      remove(retryLink);
    // The worker is stopped if the executor exists or the worker is still running. executor is
    // cleared even if stop throws, so the next enable builds a fresh one.
    if (executor != null || (worker != null && worker.isRunning()))
    {
      try
      {
        worker.stop();
      }
      catch (Exception ex)
      {
        log.log(Level.SEVERE, ex, ()->"Unable to stop the SystemIndexService's ThreadPoolWorker");
      }
      executor = null;
    }
  }

  @Override
  public void changed(Property property, Context cx)
  {
    // A live change to the thread cap is applied only while running and once a worker exists;
    // otherwise enabled reads the property when it sets up the worker.
    if (isRunning() && maxConcurrentIndexExecutions.equals(property) && worker != null)
    {
      int maxPoolSize = getMaxConcurrentIndexExecutions();
      if (maxPoolSize < MIN_POOL_SIZE)
        maxPoolSize = MIN_POOL_SIZE;
      worker.setMaxThreads(maxPoolSize);
    }
    super.changed(property, cx);
  }

  @Override
  public void updateStatus()
  {
    super.updateStatus();
    SlotCursor<Property> cursor = getProperties();
    // Only direct child components are visited. A child indexer or source gets its own
    // updateStatus called, and other children are left alone.
    while(cursor.nextComponent())
    {
      BValue value = cursor.get();
      if (value.getType().is(BSystemIndexer.TYPE))
        ((BSystemIndexer)cursor.get()).updateStatus();
      else if (value.getType().is(BSystemIndexSource.TYPE))
        ((BSystemIndexSource)cursor.get()).updateStatus();
    }
  }


//endregion BComponent Interface

//region BIRestrictedComponent Interface

  public boolean isParentLegal(BComponent parent)
  {
    // Allowed under either the system database service or a service container.
    return parent.getType().is(BSystemDbService.TYPE) || 
           parent.getType().is(BServiceContainer.TYPE);
  }
  
  public void checkParentForRestrictedComponent(BComponent parent, Context cx)
  {
    BIRestrictedComponent.checkForDuplicates(parent, this, false);
  }

//endregion BIRestrictedComponent Interface

//region License check via ORD Resolution

  public Feature getLicenseFeature()
  {
    // The systemDb feature is checked first, so the systemIndex feature is returned only if that
    // check does not throw.
    Sys.getLicenseManager().getFeature("tridium", "systemDb").check();
    return Sys.getLicenseManager().getFeature("tridium", "systemIndex");
  }

  @Override
  public Object fw(int x, Object licenseAttribute, Object stationName, Object extra1, Object extra2)
  {
    // Only code 501 with a String station name is handled here; any other request passes to the
    // superclass unchanged.
    if ((x == 501) && (stationName instanceof String))
    {
      return checkStationLicensedForIndexing((String)licenseAttribute, (String)stationName);
    }
    else
    {
      return super.fw(x, licenseAttribute, stationName, extra1, extra2);
    }
  }

  // Wrapping the answer in Optional lets a null answer be cached too, because computeIfAbsent
  // stores nothing for a null value. The key is the station name alone, so a later call for that
  // station with a different licenseAttribute gets the first answer.
  private String checkStationLicensedForIndexing(String licenseAttribute, String stationName)
  {
    // a null station name makes fw() hand the check to the superclass; results are cached per station
    return licensedStations.computeIfAbsent(stationName, k -> Optional.ofNullable((String)fw(501, licenseAttribute, null, null, null))).orElse(null);
  }


//endregion License check via ORD Resolution

//region Spy

  Executor getExecutor()
  {
    // Null until enabled runs and again after disabled, so callers must handle null.
    return executor;
  } 

  @Override
  public void spy(SpyWriter out) throws Exception
  {
    // Statistics and worker details appear only while the service is running; the base spy output
    // is always written after them.
    if (isRunning())
    {
      out.startProps();
      out.trTitle("System Index Statistics", 2);
      
      out.prop("Total SystemIndexer ExecuteFull attempts", String.valueOf(numIndexerExecutes));
      out.prop("Total SystemIndexer ExecuteFull time", BRelTime.make(totalIndexerExecuteTime));
      // Averages use integer division and show 0 when there are no attempts; for example, 3
      // attempts totalling 1000 give 333.
      final long avgIndexerExecute = numIndexerExecutes > 0 ? totalIndexerExecuteTime/numIndexerExecutes : 0L;
      out.prop("Avg SystemIndexer ExecuteFull time", BRelTime.make(avgIndexerExecute));
      // Long.MAX_VALUE means no sample has been recorded yet, so it is shown as 0.
      final long min1 = minIndexerExecuteTime != Long.MAX_VALUE ? minIndexerExecuteTime : 0L;
      out.prop("Min SystemIndexer ExecuteFull time", BRelTime.make(min1));
      out.prop("Max SystemIndexer ExecuteFull time", BRelTime.make(maxIndexerExecuteTime));
      out.prop("Max SystemIndexer ExecuteFull instance", maxExecuteIndexer);

      out.prop("Total SystemIndexer Retry attempts", String.valueOf(numIndexerRetries));
      out.prop("Total SystemIndexer Retry time", BRelTime.make(totalIndexerRetryTime));
      final long avgIndexerRetry = numIndexerRetries > 0 ? totalIndexerRetryTime/numIndexerRetries : 0L;
      out.prop("Avg SystemIndexer Retry time", BRelTime.make(avgIndexerRetry));
      final long min2 = minIndexerRetryTime != Long.MAX_VALUE ? minIndexerRetryTime : 0L;
      out.prop("Min SystemIndexer Retry time", BRelTime.make(min2));
      out.prop("Max SystemIndexer Retry time", BRelTime.make(maxIndexerRetryTime));
      out.prop("Max SystemIndexer Retry instance", maxRetryIndexer);

      out.prop("Total SystemIndexDescriptor execute attempts", String.valueOf(numIndexDescriptorExecutes));
      out.prop("Total SystemIndexDescriptor execute time", BRelTime.make(totalIndexDescriptorExecuteTime));
      final long avgIndexDescriptorExecute = numIndexDescriptorExecutes > 0 ? totalIndexDescriptorExecuteTime/numIndexDescriptorExecutes : 0L;
      out.prop("Avg SystemIndexDescriptor execute time", BRelTime.make(avgIndexDescriptorExecute));
      final long min3 = minIndexDescriptorExecuteTime != Long.MAX_VALUE ? minIndexDescriptorExecuteTime : 0L;
      out.prop("Min SystemIndexDescriptor execute time", BRelTime.make(min3));
      out.prop("Max SystemIndexDescriptor execute time", BRelTime.make(maxIndexDescriptorExecuteTime));
      out.prop("Max SystemIndexDescriptor execute instance", maxExecuteIndexDescriptor);

      out.endProps();
      
      if (worker != null)
        worker.spy(out);
    }
    super.spy(out);
  }
  

//endregion Spy

//region Statistics

  static void updateStatistics(BComponent indexComponent, long duration, boolean retry)
  {
    // Only indexers and index descriptors are counted; any other component type leaves the
    // statistics unchanged. The counters are static, so they span every service instance, and
    // nothing in this class resets them.
    Type type = indexComponent.getType();
    if (type.is(BSystemIndexer.TYPE))
    {
      // For indexers, the retry flag picks the retry bucket or the full-execute bucket;
      // descriptors have a single bucket.
      if (retry)
      {
        numIndexerRetries++;
        totalIndexerRetryTime += duration;
        // Because the minimum starts at Long.MAX_VALUE, the first sample always replaces it; a
        // first duration of 120 sets both min and max to 120.
        if (duration <= minIndexerRetryTime)
          minIndexerRetryTime = duration;
        // With >=, a tie with the current maximum replaces the recorded instance with the latest
        // component.
        if (duration >= maxIndexerRetryTime)
        {
          maxIndexerRetryTime = duration;
          maxRetryIndexer =  indexComponent .toDisplayPathString(null);
        }
      }
      else
      {
        numIndexerExecutes++;
        totalIndexerExecuteTime += duration;
        if (duration <= minIndexerExecuteTime)
          minIndexerExecuteTime = duration;
        if (duration >= maxIndexerExecuteTime)
        {
          maxIndexerExecuteTime = duration;
          maxExecuteIndexer =  indexComponent .toDisplayPathString(null);
        }
      }
    }
    else if (type.is(BSystemIndexDescriptor.TYPE))
    {
      numIndexDescriptorExecutes++;
      totalIndexDescriptorExecuteTime += duration;
      if (duration <= minIndexDescriptorExecuteTime)
        minIndexDescriptorExecuteTime = duration;
      if (duration >= maxIndexDescriptorExecuteTime)
      {
        maxIndexDescriptorExecuteTime = duration;
        maxExecuteIndexDescriptor = indexComponent .toDisplayPathString(null);
      }
    }
  }  
  private static volatile long numIndexerExecutes;  
  private static volatile long totalIndexerExecuteTime;  
  private static volatile long minIndexerExecuteTime = Long.MAX_VALUE; 
  private static volatile long maxIndexerExecuteTime;   
  private static volatile String maxExecuteIndexer = "none";   

  private static volatile long numIndexerRetries;
  private static volatile long totalIndexerRetryTime;
  private static volatile long minIndexerRetryTime = Long.MAX_VALUE;
  private static volatile long maxIndexerRetryTime;
  private static volatile String maxRetryIndexer = "none";
  
  private static volatile long numIndexDescriptorExecutes; 
  private static volatile long totalIndexDescriptorExecuteTime;
  private static volatile long minIndexDescriptorExecuteTime  = Long.MAX_VALUE;
  private static volatile long maxIndexDescriptorExecuteTime; 
  private static volatile String maxExecuteIndexDescriptor= "none"; 

  
//endregion Statistics

//region Miscellaneous

  /**
   * Returns the Icon for this bean.
   */
  @Override
  public BIcon getIcon()
  {
    return icon;
  }
  private static final BIcon icon = BIcon.std( "indexService.png" );

//endregion Miscellaneous

//region Inner Classes
  private static class SystemIndexExecutor implements Executor
  {
    public SystemIndexExecutor(Queue queue)
    {
      this.queue = queue;
    }

    Queue  queue;

    @Override
    public void execute(Runnable command)
    {
      try
      {
        // Tasks are placed on the shared queue for the pool instead of running on the caller's
        // thread.
        queue.enqueue(command);
      }
      catch(QueueFullException qfe)
      {
        // A full queue reaches the caller as a localizable error; the task is neither queued nor
        // run.
        throw new LocalizableRuntimeException("systemIndex", "systemIndex.exceededMaxConcurrent");
      }
    }
  }

//endregion Inner Classes

//region Fields

  static final BOrdList DEFAULT_INDEX_QUERY_ORDS = BOrdList.make(new BOrd[] {
      BOrd.make("station:|slot:/|bql:{asComponent}"),
      BOrd.make("station:|slot:/|bql:select * from driver:DeviceNetwork where type != niagaraDriver:NiagaraNetwork"),
      BOrd.make("station:|slot:/|bql:select * from driver:DeviceFolder where type != niagaraDriver:NiagaraStationFolder"),
      BOrd.make("station:|slot:/|bql:select * from driver:Device where type != niagaraDriver:NiagaraStation and type != niagaraDriver:NiagaraEdgeLiteStation"),
      BOrd.make("station:|slot:/|bql:select * from driver:PointFolder where type != niagaraDriver:NiagaraPointFolder"),
      BOrd.make("station:|slot:/|bql:select * from control:ControlPoint where proxyExt.type != niagaraDriver:NiagaraProxyExt"),
      BOrd.make("station:|slot:/|bql:select * from schedule:AbstractSchedule stop") });

  static final Logger log = Logger.getLogger("systemIndex");

//endregion Fields

//region Worker fields

  private static final int MIN_POOL_SIZE = 5;
  private static final int DEFAULT_QUEUE_SIZE = 5000;

  // Read once at class load. A missing or non-integer property yields 5000, and enabled also maps
  // values below 1 to 5000.
  private static final int queueSize = Integer.getInteger("niagara.systemIndex.workerQueueSize", DEFAULT_QUEUE_SIZE);

  // Static and synchronized, so a single cache of license answers is shared by all instances and
  // threads; no entry is ever removed here.
  private static final Map<String, Optional<String>> licensedStations = Collections.synchronizedMap(new HashMap<>());
  private Queue      queue;
  private ThreadPoolWorker   worker;
  private SystemIndexExecutor executor;
  
 
//endregion Worker fields
  
}
