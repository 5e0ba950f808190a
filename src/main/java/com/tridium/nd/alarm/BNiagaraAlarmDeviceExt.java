package com.tridium.nd.alarm;

import com.tridium.alarm.BIUpdatableAlarmSource;
import com.tridium.alarm.BStationRecipient;
import com.tridium.alarm.BTextCustomizer;
import com.tridium.alarm.BTextOp;
import com.tridium.fox.sys.BFoxClientConnection;
import com.tridium.nd.BINiagaraDeviceExt;
import com.tridium.nd.BNiagaraStation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Optional;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.baja.alarm.BAlarmClassFolder;
import javax.baja.alarm.BAlarmRecord;
import javax.baja.alarm.BAlarmService;
import javax.baja.collection.BITable;
import javax.baja.driver.BDevice;
import javax.baja.driver.alarm.BAlarmDeviceExt;
import javax.baja.naming.BOrd;
import javax.baja.naming.BOrdList;
import javax.baja.nre.annotations.Facet;
import javax.baja.nre.annotations.NiagaraAction;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.nre.util.Array;
import javax.baja.spy.SpyWriter;
import javax.baja.status.BStatus;
import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIService;
import javax.baja.sys.BObject;
import javax.baja.sys.BString;
import javax.baja.sys.Cursor;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BFormat;
import javax.baja.util.CoalesceQueue;
import javax.baja.util.ICoalesceable;
import javax.baja.util.Queue;

/**
 * Properties are declared for the slot generator. The generated code below must stay in step with
 * these annotations.
 */
@NiagaraType
@NiagaraProperties(
  { 
    @NiagaraProperty( 
      name = "alarmClass", 
      type = "String", 
      defaultValue = "defaultAlarmClass",
      facets = @Facet( name = "BFacets.FIELD_EDITOR", value = "BString.make(\"alarm:DeviceExtAlarmClassFE\")" ),
      override = true 
    ),
    @NiagaraProperty( 
      name = "sourceName", 
      type = "BTextCustomizer", 
      defaultValue = "new BTextCustomizer(BTextOp.prepend, BFormat.make(\"%parent.parent.displayName%:\"))",
      flags = 0
    ),
    @NiagaraProperty(name = "workerState", type = "String", defaultValue = "",
    flags = Flags.READONLY | Flags.TRANSIENT),

    @NiagaraProperty(name="lastSendTime",
    type = "BAbsTime",
    defaultValue = "BAbsTime.NULL",
    flags = Flags.READONLY | Flags.SUMMARY,
    facets = @Facet(name = "BFacets.SHOW_MILLISECONDS", value = "BBoolean.TRUE")),

    @NiagaraProperty(name="lastSendFailureTime",
    type = "BAbsTime",
    defaultValue = "BAbsTime.NULL",
    flags = Flags.READONLY | Flags.SUMMARY,
    facets = @Facet(name = "BFacets.SHOW_MILLISECONDS", value = "BBoolean.TRUE")),

    @NiagaraProperty(name = "lastSendFailureCause", type="String", defaultValue = "",
    flags = Flags.READONLY),
  } 
)

@NiagaraAction(
  name = "updateAlarm",
  parameterType = "alarm:AlarmRecord",
  defaultValue = "new BAlarmRecord()",
  flags = Flags.HIDDEN
)

/**
 * BNiagaraAlarmDeviceExt forwards alarms, alarm updates and acknowledgements
 * to the remote Niagara station through an AlarmWorker.
 * When the device comes back up, alarms changed since the last send time
 * are queued up again for the remote station.
 */
public class BNiagaraAlarmDeviceExt
  extends BAlarmDeviceExt
  implements BINiagaraDeviceExt, BFoxClientConnection.Interest, BIUpdatableAlarmSource
{

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  //region Property "alarmClass"

  /**
   * Slot for the alarm class associated with the device.
   */
  public static final Property alarmClass = newProperty(0, "defaultAlarmClass", BFacets.make("fieldEditor", BString.make("alarm:DeviceExtAlarmClassFE")));

  //endregion Property "alarmClass"

  //region Property "sourceName"

  /**
   * Slot for the customizer applied to the source name of alarms.
   * @see com.tridium.nd.alarm.BNiagaraAlarmDeviceExt#getSourceName
   * @see com.tridium.nd.alarm.BNiagaraAlarmDeviceExt#setSourceName
   */
  public BTextCustomizer getSourceName() { return (BTextCustomizer)get(sourceName); }
  
  /**
   * Set the value of the sourceName property.
   * @see com.tridium.nd.alarm.BNiagaraAlarmDeviceExt#getSourceName
   * @see com.tridium.nd.alarm.BNiagaraAlarmDeviceExt#setSourceName
   * @param  value  The value to set.
   */
  public void setSourceName(BTextCustomizer value) { set(sourceName, value, null); }

  /**
   * Slot for the customizer applied to the source name of alarms.
   * @see com.tridium.nd.alarm.BNiagaraAlarmDeviceExt#getSourceName
   * @see com.tridium.nd.alarm.BNiagaraAlarmDeviceExt#setSourceName
   */
  public static final Property sourceName = newProperty(0, new BTextCustomizer(BTextOp.prepend, BFormat.make("%parent.parent.displayName%:") ) ,null);

  //endregion Property "sourceName"

  //region Property "workerState"

  /**
   * Slot to indicate the state of the worker(s) and their queues
   * @see com.tridium.nd.alarm.BNiagaraAlarmDeviceExt#getWorkerState
   * @see com.tridium.nd.alarm.BNiagaraAlarmDeviceExt#setWorkerState
   */
  public String getWorkerState() { return getString(workerState); }
  
  /**
   * Set the value of the workerState property.
   * Slot to indicate the state of the worker(s) and their queues
   * @see com.tridium.nd.alarm.BNiagaraAlarmDeviceExt#getWorkerState
   * @see com.tridium.nd.alarm.BNiagaraAlarmDeviceExt#setWorkerState
   * @param  value  The value to set.
   */
  public void setWorkerState(String value) { setString(workerState, value, null); }

  /**
   * Slot to indicate the state of the worker(s) and their queues
   * @see com.tridium.nd.alarm.BNiagaraAlarmDeviceExt#getWorkerState
   * @see com.tridium.nd.alarm.BNiagaraAlarmDeviceExt#setWorkerState
   */
  public static final Property workerState = newProperty(Flags.READONLY | Flags.TRANSIENT, "", null);

  //endregion Property "workerState"

  //region Property "lastSendTime"

  /**
   * Use this slot to know when the last update was sent.  Useful
   * when devices transition online and the alarm database needs
   * updating.
   * @see com.tridium.nd.alarm.BNiagaraAlarmDeviceExt#getLastSendTime
   * @see com.tridium.nd.alarm.BNiagaraAlarmDeviceExt#setLastSendTime
   */
  public BAbsTime getLastSendTime() { return (BAbsTime)get(lastSendTime); }
  
  /**
   * Set the value of the lastSendTime property.
   * Use this slot to know when the last update was sent.  Useful
   * when devices transition online and the alarm database needs
   * updating.
   * @see com.tridium.nd.alarm.BNiagaraAlarmDeviceExt#getLastSendTime
   * @see com.tridium.nd.alarm.BNiagaraAlarmDeviceExt#setLastSendTime
   * @param  value  The value to set.
   */
  public void setLastSendTime(BAbsTime value) { set(lastSendTime, value, null); }

  /**
   * Use this slot to know when the last update was sent.  Useful
   * when devices transition online and the alarm database needs
   * updating.
   * @see com.tridium.nd.alarm.BNiagaraAlarmDeviceExt#getLastSendTime
   * @see com.tridium.nd.alarm.BNiagaraAlarmDeviceExt#setLastSendTime
   */
  public static final Property lastSendTime = newProperty(Flags.READONLY | Flags.SUMMARY, BAbsTime.NULL, BFacets.make("showMilliseconds", BBoolean.TRUE));

  //endregion Property "lastSendTime"

  //region Property "lastSendFailureTime"

  /**
   * If updates were attempted but not sent, this time
   * is when the last failure occurred.
   * @see com.tridium.nd.alarm.BNiagaraAlarmDeviceExt#getLastSendFailureTime
   * @see com.tridium.nd.alarm.BNiagaraAlarmDeviceExt#setLastSendFailureTime
   */
  public BAbsTime getLastSendFailureTime() { return (BAbsTime)get(lastSendFailureTime); }
  
  /**
   * Set the value of the lastSendFailureTime property.
   * If updates were attempted but not sent, this time
   * is when the last failure occurred.
   * @see com.tridium.nd.alarm.BNiagaraAlarmDeviceExt#getLastSendFailureTime
   * @see com.tridium.nd.alarm.BNiagaraAlarmDeviceExt#setLastSendFailureTime
   * @param  value  The value to set.
   */
  public void setLastSendFailureTime(BAbsTime value) { set(lastSendFailureTime, value, null); }

  /**
   * If updates were attempted but not sent, this time
   * is when the last failure occurred.
   * @see com.tridium.nd.alarm.BNiagaraAlarmDeviceExt#getLastSendFailureTime
   * @see com.tridium.nd.alarm.BNiagaraAlarmDeviceExt#setLastSendFailureTime
   */
  public static final Property lastSendFailureTime = newProperty(Flags.READONLY | Flags.SUMMARY, BAbsTime.NULL, BFacets.make("showMilliseconds", BBoolean.TRUE));

  //endregion Property "lastSendFailureTime"

  //region Property "lastSendFailureCause"

  /**
   * Cause of last send failure.
   * @see com.tridium.nd.alarm.BNiagaraAlarmDeviceExt#getLastSendFailureCause
   * @see com.tridium.nd.alarm.BNiagaraAlarmDeviceExt#setLastSendFailureCause
   */
  public String getLastSendFailureCause() { return getString(lastSendFailureCause); }
  
  /**
   * Set the value of the lastSendFailureCause property.
   * Cause of last send failure.
   * @see com.tridium.nd.alarm.BNiagaraAlarmDeviceExt#getLastSendFailureCause
   * @see com.tridium.nd.alarm.BNiagaraAlarmDeviceExt#setLastSendFailureCause
   * @param  value  The value to set.
   */
  public void setLastSendFailureCause(String value) { setString(lastSendFailureCause, value, null); }

  /**
   * Cause of last send failure.
   * @see com.tridium.nd.alarm.BNiagaraAlarmDeviceExt#getLastSendFailureCause
   * @see com.tridium.nd.alarm.BNiagaraAlarmDeviceExt#setLastSendFailureCause
   */
  public static final Property lastSendFailureCause = newProperty(Flags.READONLY, "", null);

  //endregion Property "lastSendFailureCause"

  //region Action "updateAlarm"

  /**
   * Slot for the updateAlarm action.
   * @see com.tridium.nd.alarm.BNiagaraAlarmDeviceExt#updateAlarm(BAlarmRecord parameter)
   */
  public void updateAlarm(BAlarmRecord parameter) { invoke(updateAlarm, parameter, null); }
  
  /**
   * Slot for the updateAlarm action.
   * @see com.tridium.nd.alarm.BNiagaraAlarmDeviceExt#updateAlarm(BAlarmRecord parameter)
   */
  public static final Action updateAlarm = newAction(Flags.HIDDEN, new BAlarmRecord(), null);

  //endregion Action "updateAlarm"

  //region Type

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNiagaraAlarmDeviceExt.class);

  //endregion Type

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  /*------------------------------------------------------------
    Fields/Interfaces
  ------------------------------------------------------------*/

  public static final Logger logger = Logger.getLogger( "niagara.alarms" );

  /* Queue of items for the worker; items with the same key are coalesced */
  private final Queue workQueue =  new CoalesceQueue();

  /** worker thread - processes workQueue */
  AlarmWorker worker;

  // This starts as stale, so the first updateStatus call starts the worker for any device that is
  // not disabled. Enqueue paths read this field and act on the last status seen, not on the
  // device's current status.
  private BStatus oldStatus = BStatus.stale;

  /*------------------------------------------------------------
    Interface Implementation
  ------------------------------------------------------------*/

  /**
   * void updateStatus()
   * Compare the new device and old device status values.
   */
  public void updateStatus()
  {
    // This is called from started and stationStarted, so the device is expected to be present
    // whenever the extension runs.
    BDevice device = getDevice();
    BStatus status = device.getStatus();

    // The order of the branches matters: disabled is checked before fault, and fault before down.
    // Only the first match runs. Only the down-to-up branch asks the worker to resend missed
    // alarms. Leaving disabled or fault starts afresh with an empty queue.
    if ((oldStatus.isStale() || oldStatus.isDisabled()) && !status.isDisabled()) {
      initWorker(false);
    }
    else
    if (!oldStatus.isDisabled() && status.isDisabled()) {
      // device disabled
      if (worker != null) worker.kill("disabled");
    }
    else
    if ((oldStatus.isStale() || oldStatus.isFault()) && !status.isFault()) {
      // device restored, restart worker in "fresh" mode
      initWorker(false);
    }
    else
    if (!oldStatus.isFault() && status.isFault()) {
      // device fault, stop worker
      if (worker != null) worker.kill("fault");
    }
    else
    if ((oldStatus.isStale() || oldStatus.isDown()) && !status.isDown()) {
      // device back up, resend what was missed
      initWorker(true);
    }
    else
    if (!oldStatus.isDown() && status.isDown()) {
      // device down, nothing to do
    }

    // This is recorded after acting, so the next call compares against this status. Any transition
    // not matched above just updates the record.
    oldStatus = status;
  }

  /**
   * void started()
   * Check for device status changes.
   */
  @Override
  public void started() throws Exception
  {
    // Before the station has started, status is not yet meaningful. stationStarted makes the first
    // call in that case.
    if (Sys.isStationStarted())
      updateStatus();
  }

  /**
   * void stationStarted()
   * The station is starting so we can now get any interesting status
   * related information.
   */
  @Override
  public void stationStarted()
   throws Exception
  {
    // The first call after startup sees oldStatus as stale, so any device that is not disabled
    // starts a worker here.
    updateStatus();
  }


  // This drops anything still queued. When enqueueMissedAlarms is true it queues three catch-up
  // jobs, all based on the same lastSendTime. The worker is created only once and is started only
  // if it is not running, so repeated calls are cheap.
  private void initWorker(boolean enqueueMissedAlarms)
  {
    // restart worker
    synchronized (workQueue)
    {
      // Clearing and re-seeding happen under the queue lock, so an item enqueued concurrently
      // cannot land between the clear and the init jobs.
      workQueue.clear();
      if (enqueueMissedAlarms)
      {
        // queue up all alarms since last send time
        workQueue.enqueue(new InitNewAlarms(getLastSendTime()));
        workQueue.enqueue(new InitAlarmUpdates(getLastSendTime()));
        workQueue.enqueue(new InitAckPending());
      }
    }
    if (worker == null)
    {
      worker = new AlarmWorker(this, workQueue);
    }
    if (!worker.isRunning())
      worker.start();
  }

  /**
   * void stopped()
   * Shutdown the worker.
   */
  @Override
  public void stopped()
  {
    // The reference is cleared so that a later initWorker builds a new AlarmWorker on the same
    // queue.
    if (worker != null)
    {
      worker.kill("ext stopped");
      worker = null;
    }
  }

  /**
   * void doUpdateAlarm(BAlarmRecord alarm)
   * Rcv a normal alarm
   */
  @Override
  public void doUpdateAlarm(BAlarmRecord alarm)
    throws Exception
  {
    if (logger.isLoggable(Level.FINE))
      logger.fine("BNiagaraAlarms.doUpdateAlarm: " + alarm.getTimestamp() + " " + alarm.getAlarmClass() + " " + alarm.getSource());

    // Nothing is queued while the device is disabled or faulted. Those alarms are not recovered
    // later by this path.
    if ( !oldStatus.isDisabled() && !oldStatus.isFault() )
    {
      // If the device was last seen down or the fox connection is closed, the queue is reset and
      // the missed alarms since lastSendTime are queued ahead of this record.
      if (oldStatus.isDown() || !((BNiagaraStation)getDevice()).getClientConnection().isConnected())
        initWorker(true);

      // The record is copied into the queue item, so later changes to the caller's record do not
      // affect what is sent.
      workQueue.enqueue(makeAlarmRecordQueueItem(alarm));
    }
  }

  /**
   * BBoolean doAckAlarm(BAlarmRecord alarm)
   * Rcv special ack alarm record, remove
   * last Ord on source and send.
   */
  @Override
  public BBoolean doAckAlarm(BAlarmRecord alarm)
    throws Exception
  {
    // The ack is sent as a copy, so the caller's record keeps its full source list and hyperlink.
    BAlarmRecord ackRequest = (BAlarmRecord)alarm.newCopy();

    if (logger.isLoggable(Level.FINE))
      logger.fine("BNiagaraAlarms.doAckAlarm: " + ackRequest.getTimestamp() + " " + ackRequest.getAlarmClass() + " " + ackRequest.getSource());

    // Remove the remote alarm source Ord from the list
    BOrdList src    = ackRequest.getSource();
    // The last source ord is the one that names this extension locally. The remote station only
    // knows the sources before it. This assumes the source list is not empty.
    BOrdList newSrc = BOrdList.remove(src, src.size() - 1);
    ackRequest.setSource(newSrc);

    // A hyperlink that starts with this station's session ord segment is rewritten to be relative
    // to the remote station. Any other hyperlink is sent unchanged.
    BObject hyperlink = ackRequest.getAlarmData().get("hyperlinkOrd");

    if (hyperlink != null)
    {
      BNiagaraStation station        = (BNiagaraStation)getParent();
      String          toRemove       = AlarmWorker.makeStationSessionOrdSegment(station);

      if (hyperlink.toString().startsWith(toRemove))
      {
        String newHyperlink = hyperlink.toString().substring(toRemove.length());
        ackRequest.setAlarmData(BFacets.make(ackRequest.getAlarmData(), "hyperlinkOrd", BString.make(newHyperlink)));
      }
    }

    // This uses the same gating and catch-up rule as doUpdateAlarm.
    if (!oldStatus.isDisabled() && !oldStatus.isFault())
    {
      if (oldStatus.isDown() || !((BNiagaraStation)getDevice()).getClientConnection().isConnected())
        initWorker(true);

      workQueue.enqueue(makeAlarmRecordQueueItem(ackRequest));
    }
    return BBoolean.make(true);
  }

  /**
   * void doRouteAlarm(BAlarmRecord record)
   * Queue a routed alarm for the remote station.
   */
  @Override
  public void doRouteAlarm(BAlarmRecord record)
    throws Exception
  {


    // This uses the same gating and catch-up rule as doUpdateAlarm.
    if (!oldStatus.isDisabled() && !oldStatus.isFault())
    {
      if (oldStatus.isDown() || !((BNiagaraStation)getDevice()).getClientConnection().isConnected())
        initWorker(true);

      workQueue.enqueue(makeAlarmRecordQueueItem(record));
    }
  }

  // This returns the station recipients anywhere in the alarm service tree whose remote station
  // matches this device's name. Any exception, such as a missing alarm service, gives an empty
  // array, and InitNewAlarms then queues nothing.
  public BStationRecipient[] getRegisteredStationRecipients()
  {
    try
    {
      Array<BStationRecipient> recipients = new Array(BStationRecipient.class);

      doGetRegisteredRecipients(Sys.getService(BAlarmService.TYPE), recipients);

      return recipients.trim();
    }
    catch (Exception e)
    {
      return new BStationRecipient[0];
    }
  }

  // The search recurses into alarm class folders only. Recipients nested under other component
  // types are not found.
  private void doGetRegisteredRecipients(BComponent obj, Array<BStationRecipient> recipients)
  {
    BComponent[] children = obj.getChildComponents();

    for (int i=0; i<children.length; ++i)
    {
      if (children[i] instanceof BAlarmClassFolder)
        doGetRegisteredRecipients(children[i], recipients);
      else
      if ((children[i] instanceof BStationRecipient) && getDevice() != null && ((BStationRecipient)children[i]).getRemoteStation().equals(getDevice().getName())) // only those for this device
        recipients.add((BStationRecipient) children[i]);
    }
  }

  /*------------------------------------------------------------
    BFoxClientConnection.Interest methods
  ------------------------------------------------------------*/

  public void clientOpened() {}
  // These listener methods are empty. Connection state is checked at enqueue time instead.
  public void clientClosed() {}

  public void serverOpened() {}
  public void serverClosed() {}

  @Override
  public void spy(SpyWriter out)
    throws Exception
  {
    out.startProps("NiagaraAlarmDeviceExt");
    out.prop("deviceStatus", ""+oldStatus);
    out.prop("queueSize", ""+workQueue.size());
    // At most the first three queued items are shown, for example 2 of 2 or 3 of 10.
    int qSize = workQueue.size() > 3 ? 3 : workQueue.size();
    Object[] qArray = workQueue.toArray();
    for (int i=0; i<qSize; ++i)
      out.prop("queueElem"+i, ""+qArray[i].getClass());

    if (worker == null)
      out.prop("worker", "null");
    else
      out.prop("worker", getWorkerState());
    out.endProps();

    super.spy(out);
  }

  // Items with equal keys are merged by CoalesceQueue. The key combines uuid and source state, so
  // the offnormal and normal records of one alarm stay separate, while repeated updates of the
  // same state merge.
  static class AlarmRecordQueueItem
    implements ICoalesceable
  {
    BAlarmRecord record;

    AlarmRecordQueueItem(BAlarmRecord record)
    {
      this.record = (BAlarmRecord)record.newCopy();
    }

    /**
     * Coalesce this item with the specified item.
     */
    public ICoalesceable coalesce(ICoalesceable obj)
    {
      // The newer record by lastUpdate wins. On equal times the other item is kept.
      if ((obj instanceof AlarmRecordQueueItem) &&
          ((AlarmRecordQueueItem)obj).record.getLastUpdate().isBefore(record.getLastUpdate()))
        return this;
      else
        return obj;
    }

    /**
     * Returns the key under which items are coalesced.
     */
    public Object getCoalesceKey()
    {
      return record.getUuid().toString() + record.getSourceState().toString();
    }
  }

  // This is used when the alarm service coalesces alarms. The key is the uuid alone, so every
  // state of one alarm merges into the newest record.
  static class CoalesceableAlarmRecordQueueItem
    extends AlarmRecordQueueItem
    implements ICoalesceable
  {

    CoalesceableAlarmRecordQueueItem(BAlarmRecord record)
    {
      super(record);
    }
    /**
     * Coalesce this item with the specified item.
     */
    public ICoalesceable coalesce(ICoalesceable obj)
    {
      if ((obj instanceof AlarmRecordQueueItem) &&
              ((AlarmRecordQueueItem)obj).record.getLastUpdate().isBefore(record.getLastUpdate()))
        return this;
      else
        return obj;
    }

    /**
     * Returns the key under which items are coalesced.
     */
    public Object getCoalesceKey()
    {
      return record.getUuid();
    }

  }

  // If the alarm service is missing, items fall back to the per-state key.
  private AlarmRecordQueueItem makeAlarmRecordQueueItem(BAlarmRecord r)
  {
      Optional<BIService> svc = Sys.findService(BAlarmService.TYPE);
    if ( svc.isPresent() && ((BAlarmService)svc.get()).getCoalesceAlarms() )
      return new CoalesceableAlarmRecordQueueItem(r);
    else
      return new AlarmRecordQueueItem(r);
  }

  class InitAckPending
          implements InitJob
  {
    /**
     * execute the init job.
     */
    public void execute()
    {
      // This scans every ack-pending alarm in the local database and keeps only those routed
      // through this extension.
      String str = "alarm:|bql:select * from ackPendingAlarms";
      BOrd ord = BOrd.make(str);
      BITable<BAlarmRecord> result = (BITable<BAlarmRecord>)ord.resolve().get();

      int c = 0;
      try (Cursor<BAlarmRecord> cur = result.cursor())
      {
        while (cur.next())
        {
          BAlarmRecord alarm = cur.get();

          BOrdList src = alarm.getSource();
          // Records with no source are skipped, which also guards the size()-1 index below.
          if (src.size() == 0) continue;
          // The last source ord must equal this extension's slot path. Otherwise the alarm came
          // through another device.
          if (!(src.get(src.size()-1).toString().equals(getSlotPath().toString()))) continue;

          // Remove the remote alarm source Ord from the list
          BAlarmRecord ackRequest = (BAlarmRecord)alarm.newCopy();
          // The ord is stripped and the hyperlink rewritten as in doAckAlarm, so replayed acks
          // match live ones.
          BOrdList newSrc = BOrdList.remove(src, src.size() - 1);
          ackRequest.setSource(newSrc);

          BObject hyperlink = ackRequest.getAlarmData().get("hyperlinkOrd");

          if (hyperlink != null)
          {
            BNiagaraStation station        = (BNiagaraStation)getParent();
            String          toRemove       = AlarmWorker.makeStationSessionOrdSegment(station);

            if (hyperlink.toString().startsWith(toRemove))
            {
              String newHyperlink = hyperlink.toString().substring(toRemove.length());
              ackRequest.setAlarmData(BFacets.make(ackRequest.getAlarmData(), "hyperlinkOrd", BString.make(newHyperlink)));
            }
          }

          workQueue.enqueue(makeAlarmRecordQueueItem(ackRequest));
          c++;
        }
      }

      if (logger.isLoggable(Level.FINE))
        logger.fine("enqueued " + c + " alarm acks");

    }
  }

  interface InitJob
  {
    public void execute();
  }

  class InitNewAlarms
    implements InitJob
  {
    BAbsTime startTime;

    public InitNewAlarms(BAbsTime startTime)
    {
      this.startTime = startTime;
    }

    /**
     * execute the init job.
     */
    public void execute()
    {
      // This uses a strict comparison. With BAbsTime.NULL as the start time, every alarm with a
      // lastUpdate after that value is selected.
      String str = "alarm:|bql:select * where lastUpdate > AbsTime '" + startTime.encodeToString() + "'";
      BStationRecipient[] recips = getRegisteredStationRecipients();

      // Without a recipient for this device no alarm can match, so the query is skipped.
      if (recips.length <= 0) return;

      BOrd ord = BOrd.make(str);

      BITable<BAlarmRecord> result = (BITable<BAlarmRecord>)ord.resolve().get();

      ArrayList<Array<String>> alarmClasses = new ArrayList<>();

      // Names of all alarm classes known to the alarm service
      Set<String> allAlarmClassNames = Arrays
              .stream(((BAlarmService)Sys.getService(BAlarmService.TYPE)).getAlarmClasses())
              .map(BComplex::getName).collect(Collectors.toSet());

      int c = 0;

      try (Cursor<BAlarmRecord> cur = result.cursor())
      {
        while (cur.next())
        {
          BAlarmRecord alarm = cur.get();

          // Only the values "level1" through "level3" raise the level. Any other value counts as
          // not escalated.
          String esc = alarm.getAlarmData().gets("escalated", null);
          int escalationLevel = 0;

          if (esc != null)
          {
            if (esc.equals("level1"))
              escalationLevel = 1;
            else
            if (esc.equals("level2"))
              escalationLevel = 2;
            else
            if (esc.equals("level3"))
              escalationLevel = 3;
          }

          for (int i=0; i<recips.length; ++i)
          {
            alarmClasses.clear();
            // Index a of this list is escalation level a. The lists are rebuilt for each
            // recipient.
            alarmClasses.add(new Array(recips[i].getSubscribedAlarmClasses())); // not escalated
            alarmClasses.add(new Array(recips[i].getSubscribedEscalatedAlarmClasses(1))); // esc level 1
            alarmClasses.add(new Array(recips[i].getSubscribedEscalatedAlarmClasses(2))); // esc level 2
            alarmClasses.add(new Array(recips[i].getSubscribedEscalatedAlarmClasses(3))); // esc level 3

            // An alarm at level 2 is checked against the lists for levels 0, 1 and 2. It may be
            // enqueued several times, and coalescing merges the copies into one item.
            for (int a=0; a <= escalationLevel; ++a)
            {
              // An alarm whose class is unknown to the alarm service is sent to a recipient that
              // subscribes defaultAlarmClass. recipients.accept is not consulted in that case.
              if ((alarmClasses.get(a).contains(alarm.getAlarmClass()) && recips[i].accept(alarm)) ||
                  ( !allAlarmClassNames.contains(alarm.getAlarmClass()) && alarmClasses.get(a).contains("defaultAlarmClass")) )
              {
                workQueue.enqueue(makeAlarmRecordQueueItem(alarm));
                c++;
              }
            }
          }
        }
      }

      if (logger.isLoggable(Level.FINE))
        logger.fine("enqueued " + c + " alarms");
    }
  }

  class InitAlarmUpdates
    implements InitJob
  {
    BAbsTime startTime;

    public InitAlarmUpdates(BAbsTime startTime)
    {
      this.startTime = startTime;
    }

    /**
     * execute the init job.
     */
    public void execute()
    {
      // This selects alarms routed through this extension that carry notes and are not awaiting
      // ack. Pending acks are left to InitAckPending.
      String str = "alarm:|bql:select * where lastUpdate > AbsTime '" + startTime.encodeToString() + "'";
      // Only alarm updates
      str += " AND source LIKE '%" + getSlotPath() + "' AND alarmData LIKE '%notes=%' AND ackState != alarm:AckState.ackPending";

      BOrd ord = BOrd.make(str);
      BITable<BAlarmRecord> result = (BITable<BAlarmRecord>)ord.resolve().get();

      int c = 0;
      try (Cursor<BAlarmRecord> cur = result.cursor())
      {
        while (cur.next())
        {
          BAlarmRecord alarm = cur.get();

          workQueue.enqueue(makeAlarmRecordQueueItem(alarm));
          c++;
        }
      }

      if (logger.isLoggable(Level.FINE))
        logger.fine("enqueued " + c + " alarms");
    }
  }

}
