package com.tridium.exporttags.util;

import javax.baja.sys.BFacets;
import javax.baja.sys.Context;
import javax.baja.sys.NotRunningException;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BWorker;
import javax.baja.util.IFuture;
import javax.baja.util.Queue;
import javax.baja.util.Worker;

/*
 * Worker class runs in the background and executes runnables in the
 * order they are posted
 */
public final class BExportTagWorker
   extends BWorker
{
   /*-
   class BExportTagWorker
   {
     maxQueueSize  (int)
   }  
   -*/
   /*@ $com.tridium.exporttags.util.BExportTagWorker(1421221534)1.0$ @*/

   //region Property "maxQueueSize"
   
   /**
    * Slot for the <code>maxQueueSize</code> property.
    * @see com.tridium.exporttags.util.BExportTagWorker#getMaxQueueSize
    * @see com.tridium.exporttags.util.BExportTagWorker#setMaxQueueSize
    */
   public static final Property maxQueueSize = newProperty(0, 1000, BFacets.makeInt(null, 1, Integer.MAX_VALUE));
   
   /**
    * Get the <code>maxQueueSize</code> property.
    * @see com.tridium.exporttags.util.BExportTagWorker#maxQueueSize
    */
   public int getMaxQueueSize() { return getInt(maxQueueSize); }   
   
   /**
    * Set the <code>maxQueueSize</code> property.
    * @see com.tridium.exporttags.util.BExportTagWorker#maxQueueSize
    */
   public void setMaxQueueSize(int v) { setInt(maxQueueSize, v, null); }

       //endregion Property "maxQueueSize"
       
   //region Type
   
   @Override
   public Type getType() { return TYPE; }
   public static final Type TYPE = Sys.loadType(BExportTagWorker.class);

   //endregion Type

/*
 * Post from a different thread
 */
public final IFuture post(Runnable r)
{
	// Posting is refused until the worker has been started and its queue built, and also while it
	// is stopped. Always returns null, so callers get no future to wait on.
	if (!isRunning() || queue == null)
		throw new NotRunningException();

	queue.enqueue(r);
	
	return null;
}

/** Property changed */
public void changed(Property property, Context context)
{
	super.changed(property, context);
	if (!isRunning())
		return;	
		
	// rebuild the queue and worker with the new size
	if (property.equals(maxQueueSize) && queue != null)
	{
		// The queue size is fixed when the Queue is built, so a size change stops the worker,
		// drops the old queue and builds a new one. Runnables still queued on the old queue are
		// lost.
		stopWorker();
		queue = null;
		worker = null;
		
		getWorker();
		startWorker();
	}
}

// Overrides -------------------------------------------------------------

public final Worker getWorker()
{
	// The queue and worker are built lazily and together, so a non-null worker always has a queue
	// with the current maxQueueSize.
	if (worker == null)
	{
		queue = new Queue(getMaxQueueSize());
		worker = new Worker(queue);
	}
	
	return worker;
}

protected String getWorkerThreadName()
{
	// Assumes the worker has a parent; getParent() returning null would throw here.
	return "ExportTagWorker:" + getParent().getName() + ":" + getName();
}

//*****************************************************

private Queue queue = null;
private Worker worker = null;

  
}
