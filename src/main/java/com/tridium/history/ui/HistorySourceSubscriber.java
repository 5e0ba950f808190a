package com.tridium.history.ui;

import com.tridium.fox.sys.NiagaraStation;

import java.lang.reflect.Field;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.history.ext.BHistoryExt;
import javax.baja.sys.BComponent;
import javax.baja.sys.BComponentEvent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BasicContext;
import javax.baja.sys.Context;
import javax.baja.sys.Subscriber;
import javax.baja.sys.Sys;
import javax.baja.util.CoalesceQueue;
import javax.baja.util.ICoalesceable;
import javax.baja.util.ThreadPoolWorker;

public abstract class HistorySourceSubscriber
    extends Subscriber
{

    ////////////////////////////////////////////////////////////////
    // Class methods
    ////////////////////////////////////////////////////////////////

    
    /**
     * The implementation of event should not be overriden.
     * 
     * @see com.tridium.history.ui.HistorySourceSubscriber#historySourceEvent(BComponentEvent)
     */
    @Override
	public final void event(BComponentEvent event)
    {
        // Filtering runs on the calling thread; only events that pass are queued for the pool.
        BComponentEvent filteredEvent = filterHistorySourceEvent(event);
        if (filteredEvent != null)
        {
            try
            {
                // The shared pool is started lazily on the first queued event.
                if (!threadPool.isRunning())
                    threadPool.start("HistorySourceSubscriber");
                queue.enqueue(new EventProcessor(this, filteredEvent));
            }
            catch (Exception ex)
            {
                // Enqueue failures are only logged at FINE, and the event is lost.
                if (log.isLoggable(Level.FINE))
                    log.log(Level.FINE, "Encountered error enqueuing history source event" + event, ex);
            }
        }
    }
    
    /**
     * Check the source of the event and see if it passes the filter for processing. If it does, return this event (filteredEvent == event), 
     * else return the different event than the one provided. If the returned value is null, the event won't be processed. 
     * By default, events from a NiagaraStation are dropped, events from a BHistoryExt pass only for its lastRecord slot,
     * events from a BHistoryImport pass only for its lastSuccess slot, and all other events pass.
     * 
     * @param event
     * @return null if the event is not to be processed, else the returned value is treated as event.
     */
    protected BComponentEvent filterHistorySourceEvent(BComponentEvent event)
    {
        BComponent source = event.getSourceComponent();

        // Station events are never processed
        if (source instanceof NiagaraStation)
            return null;

        // If source is of type BHistoryExt then check whether the slot is
        // BHistoryExt.lastRecord
        if (!(source instanceof BHistoryExt))
        {
            // If we got here, check whether the source is a history import
            try
            {
                // BHistoryImport is loaded by reflection from the driver module and cached on this
                // instance.
                if (historyImportClass == null)
                    historyImportClass = Sys.loadClass("driver", "javax.baja.driver.history.BHistoryImport");
                if (!historyImportClass.isInstance(source))
                    return event;
                // For a history import only an update of lastSuccess passes.
                if (lastSuccessSlot == null)
                    lastSuccessSlot = historyImportClass.getField("lastSuccess");
                Object lastSuccessProperty = lastSuccessSlot.get(source);
                // lastSuccessSlot is a static field of the class, so get ignores the source and
                // yields the slot object.
                if (lastSuccessProperty.equals(event.getSlot()))
                    return event;
                else
                    return null;
            }
            catch (Throwable t)
            {
                // Any reflection failure lets the event through.
                return event;
            }
        }

        // A BHistoryExt event passes only for the lastRecord slot.
        if (!BHistoryExt.lastRecord.equals(event.getSlot()))
            return null;
        return event;
    }

    protected boolean allowCoalescedEvents()
    {
        return false;
    }

    static class EventProcessor
        implements Runnable, ICoalesceable
    {
        HistorySourceSubscriber subscriber;
        BComponentEvent event;

        public EventProcessor(HistorySourceSubscriber subscriber, BComponentEvent event)
        {
            this.subscriber = subscriber;
            this.event = event;
        }

        public void run()
        {
            try
            {
                // Events that arrive after all subscriptions end are dropped.
                if (subscriber.getSubscriptionCount() > 0)
                    subscriber.historySourceEvent(event);
            }
            catch (Exception ex)
            {
                if (log.isLoggable(Level.FINE))
                    log.log(Level.FINE, "Encountered error processing history source event" + event, ex);
            }
        }

        public Object getCoalesceKey()
        {
            // With coalescing on, all queued events for one subscriber share a key, so only the
            // newest is kept; otherwise each event is its own key.
            if (subscriber.allowCoalescedEvents())
                return subscriber;
            else
                return this;
        }

        public ICoalesceable coalesce(ICoalesceable c)
        {
            // Coalescing keeps the newer event.
            return c;
        }
    }

    public abstract void historySourceEvent(BComponentEvent event);

    public static final Context makeAsyncContext(Context cx)
    {
        return new BasicContext(cx, BFacets.make("asyncHistorySubscribe", true));
    }

    Class<?> historyImportClass = null;

    Field lastSuccessSlot = null;

    static Logger log = Logger.getLogger("history");

    /**
     * One queue and one pool are shared by every subscriber in the process.
     */
    private static CoalesceQueue queue = new CoalesceQueue(1000);

    private static ThreadPoolWorker threadPool = new ThreadPoolWorker(queue);
    static
    {
        threadPool.setMaxThreads(100);
    }

}
