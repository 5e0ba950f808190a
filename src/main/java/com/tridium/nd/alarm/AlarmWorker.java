/*
 * Sends queued alarm work for one Niagara station over the Fox alarm channel, running as a cyclic
 * job on the network's shared workers. Each run engages the station's client connection and drains
 * the queue in order. Init jobs are executed, and runs of alarm records with the same ack state
 * are grouped into one send. The connection is disengaged at the end. A failure clears the queue
 * and refills it with the failed item and init jobs built from the extension's last send time.
 * start and kill register and unregister the worker and gate the run loop through isAlive.
 */
package com.tridium.nd.alarm;

import static com.tridium.nd.alarm.BNiagaraAlarmDeviceExt.logger;

import com.tridium.fox.session.IncompatibleVersionException;
import com.tridium.fox.sys.BFoxClientConnection;
import com.tridium.nd.BNiagaraNetwork;
import com.tridium.nd.BNiagaraStation;
import com.tridium.nd.alarm.BNiagaraAlarmDeviceExt.AlarmRecordQueueItem;
import com.tridium.nd.alarm.BNiagaraAlarmDeviceExt.InitJob;

import java.util.Optional;
import java.util.logging.Level;

import javax.baja.alarm.BAckState;
import javax.baja.alarm.BAlarmRecord;
import javax.baja.alarm.BAlarmService;
import javax.baja.naming.BOrdList;
import javax.baja.nre.util.Array;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIService;
import javax.baja.sys.BObject;
import javax.baja.sys.BString;
import javax.baja.sys.Sys;
import javax.baja.util.BUuid;
import javax.baja.util.ICoalesceable;
import javax.baja.util.Queue;

/**
 * The worker thread responsible for sending alarms, pulling them from a
 * queue.
 *
 */
public class AlarmWorker
  implements Runnable, ICoalesceable
{


    /**
     * Create the worker ready for starting.
     * @param ext the extension for which this worker operates.
     * @param workQueue the queue from which work items will be loaded
     *  and sent to the channel.
     */
    AlarmWorker(BNiagaraAlarmDeviceExt ext, Queue workQueue)
    {
        this.ext = ext;
        this.workQueue = workQueue;
        // The extension's device must be a BNiagaraStation, or this cast fails.
        this.station = (BNiagaraStation)ext.getDevice();
    }

    private BFoxClientConnection getConnection()
          throws Exception
    {
        // The connection is fetched from the station on each call rather than cached.
        return station.getClientConnection();
    }

    private BAlarmChannel getAlarmChannel()
            throws Exception
    {
        // The channel is looked up by name on each call, so it follows the current connection's
        // channel set.
        return (BAlarmChannel)getConnection().getChannels().get("alarm",
                BAlarmChannel.TYPE);
    }

    /**
     * Enable the worker.
     */
    public void start()
    {
        isAlive = true;
        BNiagaraNetwork net = station.getNiagaraNetwork();
        if(net != null)
        {
            // Without a network the worker is marked alive but is not registered with any workers.
            net.getWorkers().register(this, WORKER_SLEEP);
        }
    }

    /**
     * Stop the worker.
     */
    public void kill()
    {
        kill("");
    }

    /**
     * Stop the worker.
     */
    public void kill(String reason)
    {
        // Clearing the flag ends the run loop at its next check, even in the middle of a cycle.
        isAlive = false;
        BNiagaraNetwork net = station.getNiagaraNetwork();
        if(net != null)
        {
	    net.getWorkers().unregister(this);
        }

	// The reason is embedded as given, so kill() with its empty string gives "stopped ()".
	ext.setWorkerState("stopped ("+reason+")");
        if (logger.isLoggable(Level.FINE))
            logger.fine("stopped ("+reason+")");
    }

    public boolean isRunning() { return isAlive; }

    /**
     * Execute the actual work of sending the alarms to the channel. This
     * has to be called by a worker.
     */
    public void run()
    {
        while(isAlive)
        {
            ext.setWorkerState("waiting for alarms...");

            // Peeking leaves the item in place, so a failed engage does not lose it.
            Object obj = workQueue.peek();
            try
            {
                if(obj == null)
                {
                    // An empty queue ends this call to run, and items added later are handled by a
                    // later call.
                    return;
                }
                try
                {
                    // Get a connection
                    ext.setWorkerState("waiting for connection...");
                    if (logger.isLoggable(Level.FINE))
                        logger.fine("waiting for connection...");

                    IncompatibleVersionException exception = null;
                    try
                    {
                        // One engagement, with no retry, covers the whole drain. If it fails, the
                        // items stay queued and this call returns after the finally block has
                        // tried to disengage.
                        getConnection().engageNoRetry(ext,
                                getConnection().getRetryPeriod().getMillis(),
                                true
                        );
                    }
                    catch(Exception e)
                    {
                        e.printStackTrace();
                        return;
                    }

                    // Drains everything present, including items added while a send is in
                    // progress.
                    while (workQueue.size() > 0)
                    {
                        obj = workQueue.dequeue();
                        // Items that are neither InitJob nor AlarmRecordQueueItem are dequeued and
                        // dropped.
                        if (obj instanceof InitJob)
                        {
                            ext.setWorkerState("executing init (" +
                                    obj.getClass() + ") job...");
                            if (logger.isLoggable(Level.FINE))
                                logger.fine("executing init (" +
                                        obj.getClass() + ") job...");

                            ((InitJob)obj).execute();
                        }
                        else if (obj instanceof AlarmRecordQueueItem)
                        {
                            BAlarmRecord rec = ((AlarmRecordQueueItem)
                                    obj).record;

                            Array<BAlarmRecord> alarms =
                                    new Array<BAlarmRecord>(BAlarmRecord.class);
                            Array<BUuid> uuids = new Array<BUuid>(BUuid.class);
                            alarms.add(rec);
                            uuids.add(rec.getUuid());

                            // Batch up the alarms from the front of the
                            // queue but only up to the next job in the queue
                            // or a different alarm record state.
                            ext.setWorkerState(
                                    "batching alarms of type '" +
                                    rec.getAckState() + "'"
                            );
                            if (logger.isLoggable(Level.FINE))
                                logger.fine(
                                        "batching alarms of type '" +
                                        rec.getAckState() + "'"
                                );



                            // Batching stops at the first non-record item or at a change of ack
                            // state, so queue order is kept. For example, the queue [unacked A,
                            // unacked B, ackPending C, unacked D] is sent as A and B together,
                            // then C, then D.
                            while (isNextAlarmOfType(workQueue,
                                    rec.getAckState()))
                            {
                                BAlarmRecord nextRec =
                                        ((AlarmRecordQueueItem)
                                        workQueue.dequeue()).record;

                                // Skip duplicate alarms unless the alarm
                                // service has coalescing turned off.
                                Optional<BIService> service = Sys.findService(BAlarmService.TYPE);


                                // Records whose uuid is already in the batch are dropped when no
                                // alarm service is found, or when the service coalesces. They are
                                // kept only when a service exists with coalescing turned off.
                                if (!uuids.contains(nextRec.getUuid()) ||
                                        (service.isPresent() &&
                                        !((BAlarmService)service.get()).getCoalesceAlarms()))
                                {
                                    alarms.add(nextRec);
                                    uuids.add(nextRec.getUuid());
                                }
                            }

                            ext.setWorkerState("sending alarms...");
                            if (logger.isLoggable(Level.FINE))
                                logger.fine("sending " + alarms.size() + " alarms...");

                            try
                            {
                                // The send path is chosen from the first record alone and then
                                // applied to the whole batch.
                                if (rec.getAckState() == BAckState.ackPending)
                                {
                                    getAlarmChannel().ackAlarms(alarms.trim());
                                }
                                else
                                {
                                    /*
                                     * Check if the last source entry is this
                                     * alarm device ext
                                     * --> True: send to updateAlarms()
                                     *     method
                                     * --> False: send to newAlarms() method
                                     */


                                    if (rec.getSource().
                                            get(rec.getSource().size() - 1).
                                            toString().equals(getAlarmChannel().
                                            getDeviceExt().getSlotPath().
                                            toString()))
                                    {
                                        // Records whose last source ord is this channel's device
                                        // ext go to sendAlarmUpdates, which strips that ord before
                                        // sending.
                                        sendAlarmUpdates(alarms.trim());
                                    }
                                    else
                                    {
                                        getAlarmChannel().newAlarms(alarms.trim());
                                    }
                                }
                            }
                            catch (IncompatibleVersionException ive)
                            {
                                // Hold on to this for throwing later; sending
                                // should proceed through the rest of the queue
                                // without interruption.
                                if (exception == null)
                                {
                                    // Only the first incompatible-version error is kept, and it is
                                    // rethrown after the queue is drained, so one failed batch
                                    // does not stop the later ones.
                                    exception = ive;
                                }
                            }
                        }
                    }


                    // Pass on any IVE that we got in the loop.
                    if (exception != null) throw exception;
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                    ext.setLastSendFailureCause("Cannot send Alarms "+e);
                    ext.setLastSendFailureTime(BAbsTime.now());
                    if (logger.isLoggable(Level.FINE))
                        logger.fine("Cannot send Alarms: " + e.getMessage());

                    // Any failure discards what is left in the queue. The last item taken is put
                    // back, followed by init jobs for new alarms, alarm updates and ack-pending
                    // alarms, built from getLastSendTime.
                    workQueue.clear();

                    workQueue.enqueue(obj);
                    workQueue.enqueue(ext.new InitNewAlarms(
                            ext.getLastSendTime()));
                    workQueue.enqueue(ext.new InitAlarmUpdates(
                            ext.getLastSendTime()));
                    workQueue.enqueue(ext.new InitAckPending());
                    // Pauses one second before the loop, if still alive, tries again.
                    Thread.sleep(1000);
                }
                finally
                {
                    ext.setWorkerState("disengaging...");
                    // Disengages only when this extension holds an engagement and is running, so a
                    // connection that never engaged is left alone.
                    if(getConnection().isEngaged(ext) && ext.isRunning())
                    {
                        getConnection().disengage(ext);
                    }
                    ext.setWorkerState("disengaged");
                    if (logger.isLoggable(Level.FINE))
                        logger.fine("disengaged");
                }
            }
            catch(InterruptedException e)
            {
                // An interrupted sleep is printed, and the loop continues while isAlive is true.
                e.printStackTrace();
            }
            catch(Throwable e)
            {
                e.printStackTrace();
            }
        }
    }

    // Check if the top item on the queue is a BAlarmRecord of the same type
    // as specified by the "state" parameter.
    boolean isNextAlarmOfType(Queue q, BAckState state)
    {
        // Peeks without removing, so the caller dequeues only after the check passes.
        Object obj = q.peek();
        if (obj == null)
        {
            return false;
        }
        else if (!(obj instanceof AlarmRecordQueueItem))
        {
            return false;
        }
        else
        {
            return ((AlarmRecordQueueItem)obj).record.getAckState() == state;
        }
    }


    /**
     * Prepare the alarms for sending to the BAlarmChannel and send them.
     * @param alarms The alarms to send.
     */
    private void sendAlarmUpdates(BAlarmRecord[] alarms) throws Exception
    {
        for(int i=0; i<alarms.length; i++)
        {
            BAlarmRecord alarm = alarms[i];

            // Remove the last node from the source BOrdList
            BOrdList src = alarm.getSource();
            // Removes the last source ord, which is the one that matched this channel's device ext
            // in run, and writes the shortened list back into the record.
            src = BOrdList.remove(src, src.size()-1);
            alarm.setSource(src);

            // Correct the hyperlinkOrd.
            BObject hyperlink = alarm.getAlarmData().get("hyperlinkOrd");

            if (hyperlink != null)
            {
                BNiagaraStation station = (BNiagaraStation)
                        getAlarmChannel().getDeviceExt().getParent();
                String toRemove = makeStationSessionOrdSegment(station);

                // With the segment "<address>|foxs:<port>|", a hyperlink
                // "<address>|foxs:<port>|station:|slot:/a" becomes "station:|slot:/a". Hyperlinks
                // without that prefix are left unchanged.
                if (hyperlink.toString().startsWith(toRemove))
                {
                    String newHyperlink =
                            hyperlink.toString().substring(toRemove.length());

                    alarm.setAlarmData(BFacets.make(alarm.getAlarmData(),
                            "hyperlinkOrd", BString.make(newHyperlink)));
                }
            }
        }

        // All records go out in one call, after every record has been adjusted.
        getAlarmChannel().updateAlarms(alarms);
    }


  /**
   * Utility for building a BOrd segment for a station
   * session.
   */
    static final String makeStationSessionOrdSegment(BNiagaraStation station)
    {
        StringBuffer buff = new StringBuffer();
        buff.append(station.getAddress().toString());
        buff.append("|fox");
        // The scheme is foxs when the connection's getUseFoxs is true, and fox otherwise.
        if (station.getClientConnection().getUseFoxs())
            buff.append("s");
        buff.append(":").append(station.getFoxPort());
        buff.append("|");
        // The trailing pipe is part of the segment, so stripping the segment leaves an ord that
        // starts at the next scheme.
        return buff.toString();
    }


    public String toString()
    {
        // Falls back to the default form if the station name cannot be read.
        try { return station.getName() + ":" + "Alarm Worker"; }
        catch(Exception e) { return super.toString(); }
    }

    //////////////////////////////////////////////////////////////////////////
    // Fields
    //////////////////////////////////////////////////////////////////////////

    // work every 1 second
    public static int WORKER_SLEEP=1000;

    private final Queue workQueue;
    private final BNiagaraAlarmDeviceExt ext;
    private final BNiagaraStation station;
    /**
     * Set by start and cleared by kill, and run checks it before each pass.
     */
    private boolean isAlive = false;

 public Object getCoalesceKey()
  {
    // Coalescing on the instance itself keeps one entry per worker in any coalescing queue it is
    // placed on, and the existing entry is the one kept.
    return this;
  }

 public ICoalesceable coalesce(ICoalesceable existing)
  {
    return existing;
  }

}
