/*
 * Receives alarm records from the Niagara alarm system and forwards them to a cloud connector,
 * either as one message per alarm or gathered into batch messages. handleAlarm resolves the device
 * and connector through setupConnector, then calls sendAlarm directly or appends to pendingAlarms.
 * For batches it schedules the sendBatchAlarms action after alarmBatchDelay, and a full array is
 * flushed at once. doSendBatchAlarms snapshots and clears the pending array under alarmBatchLock
 * and sends a single batch message. Both send paths advance lastSentToCloud on success and
 * throttle failure warnings by sendFailWarnInterval; started allocates the array and changed keeps
 * it in step with the batch properties.
 */
package com.tridium.nc.alarms;

import com.tridium.cloud.client.BICloudConnector;
import com.tridium.nc.BCloudDevice;
import com.tridium.nc.CloudUtilities;
import com.tridium.nc.devices.CloudEncodeMsg;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Logger;

import javax.baja.alarm.BAlarmClassFolder;
import javax.baja.alarm.BAlarmRecipient;
import javax.baja.alarm.BAlarmRecord;
import javax.baja.alarm.BAlarmService;
import javax.baja.naming.BOrd;
import javax.baja.naming.UnresolvedException;
import javax.baja.nre.annotations.Facet;
import javax.baja.nre.annotations.NiagaraAction;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIcon;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BString;
import javax.baja.sys.Clock;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.Lexicon;

/**
 * Integration point for receiving alarms destined for the Cloud.
 * This is a specialized AlarmRecipient instance for sending alarms
 * to the Cloud hosted platform.
 */
@NiagaraType
@NiagaraProperties({
  // The device ord must resolve to a BCloudDevice; getCloudConnectorDevice returns null for a null
  // ord, an unresolvable ord or a component of another type.
  @NiagaraProperty(
    name = "device",
    type = "baja:Ord",
    defaultValue = "BOrd.NULL",
    facets = @Facet(name = "BFacets.TARGET_TYPE", value = "BString.make(\"baja:Component\")")
  ),
  @NiagaraProperty(
    name = "enableBatchAlarms",
    type = "boolean",
    defaultValue = "true",
    facets = {
      @Facet(name = "BFacets.TRUE_TEXT", value = "\"%lexicon(nCloudDriver:alarms.batch.enabled)%\""),
      @Facet(name = "BFacets.FALSE_TEXT", value = "\"%lexicon(nCloudDriver:alarms.batch.disabled)%\"")
    }
  ),
  @NiagaraProperty(
    name = "alarmBatchDelay",
    type = "BRelTime",
    defaultValue = "BRelTime.make(30000)" //30 seconds
  ),
  @NiagaraProperty(
    name = "alarmBatchSize",
    type = "int",
    defaultValue = "100",
    facets = {
      @Facet(name = "BFacets.MIN", value = "2"),
      @Facet(name = "BFacets.MAX", value = "512")
    }
  ),
  @NiagaraProperty(
    name = "sendFailWarnInterval",
    type = "BRelTime",
    defaultValue = "BRelTime.makeHours(1)",
    flags = 5
  ),
  @NiagaraProperty(
    name = "lastSentToCloud",
    type = "BAbsTime",
    defaultValue = "BAbsTime.NULL",
    flags = 1
  )
})
@NiagaraAction(
  name = "sendBatchAlarms",
  flags = 4
)
public class BCloudAlarmRecipient extends BAlarmRecipient
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  ////////////////////////////////////////////////////////////////
  // Property "device"
  ////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code device} property.
   * @see com.tridium.nc.alarms.BCloudAlarmRecipient#getDevice
   * @see com.tridium.nc.alarms.BCloudAlarmRecipient#setDevice
   */
  public static final Property device = newProperty(0, BOrd.NULL,
    BFacets.make("targetType", BString.make("baja:Component")));

  /**
   * Get the {@code device} property.
   * @see com.tridium.nc.alarms.BCloudAlarmRecipient#device
   */
  public BOrd getDevice() { return (BOrd)get(device); }

  /**
   * Set the {@code device} property.
   * @see com.tridium.nc.alarms.BCloudAlarmRecipient#device
   */
  public void setDevice(BOrd v) { set(device, v, null); }

  ////////////////////////////////////////////////////////////////
  // Property "enableBatchAlarms"
  ////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code enableBatchAlarms} property.
   * @see com.tridium.nc.alarms.BCloudAlarmRecipient#getEnableBatchAlarms
   * @see com.tridium.nc.alarms.BCloudAlarmRecipient#setEnableBatchAlarms
   */
  public static final Property enableBatchAlarms = newProperty(0, true,
    BFacets.make(BFacets.make("trueText", "%lexicon(nCloudDriver:alarms.batch.enabled)%"), BFacets.make("falseText", "%lexicon(nCloudDriver:alarms.batch.disabled)%")));

  /**
   * Get the {@code enableBatchAlarms} property.
   * @see com.tridium.nc.alarms.BCloudAlarmRecipient#enableBatchAlarms
   */
  public boolean getEnableBatchAlarms() { return getBoolean(enableBatchAlarms); }

  /**
   * Set the {@code enableBatchAlarms} property.
   * @see com.tridium.nc.alarms.BCloudAlarmRecipient#enableBatchAlarms
   */
  public void setEnableBatchAlarms(boolean v) { setBoolean(enableBatchAlarms, v, null); }

  ////////////////////////////////////////////////////////////////
  // Property "alarmBatchDelay"
  ////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code alarmBatchDelay} property.
   * @see com.tridium.nc.alarms.BCloudAlarmRecipient#getAlarmBatchDelay
   * @see com.tridium.nc.alarms.BCloudAlarmRecipient#setAlarmBatchDelay
   */
  public static final Property alarmBatchDelay = newProperty(0, BRelTime.make(30000L), null);

  /**
   * Get the {@code alarmBatchDelay} property.
   * @see com.tridium.nc.alarms.BCloudAlarmRecipient#alarmBatchDelay
   */
  public BRelTime getAlarmBatchDelay() { return (BRelTime)get(alarmBatchDelay); }

  /**
   * Set the {@code alarmBatchDelay} property.
   * @see com.tridium.nc.alarms.BCloudAlarmRecipient#alarmBatchDelay
   */
  public void setAlarmBatchDelay(BRelTime v) { set(alarmBatchDelay, v, null); }

  ////////////////////////////////////////////////////////////////
  // Property "alarmBatchSize"
  ////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code alarmBatchSize} property.
   * @see com.tridium.nc.alarms.BCloudAlarmRecipient#getAlarmBatchSize
   * @see com.tridium.nc.alarms.BCloudAlarmRecipient#setAlarmBatchSize
   */
  public static final Property alarmBatchSize = newProperty(0, 100,
    BFacets.make(BFacets.make("min", 2), BFacets.make("max", 512)));

  /**
   * Get the {@code alarmBatchSize} property.
   * @see com.tridium.nc.alarms.BCloudAlarmRecipient#alarmBatchSize
   */
  public int getAlarmBatchSize() { return getInt(alarmBatchSize); }

  /**
   * Set the {@code alarmBatchSize} property.
   * @see com.tridium.nc.alarms.BCloudAlarmRecipient#alarmBatchSize
   */
  public void setAlarmBatchSize(int v) { setInt(alarmBatchSize, v, null); }

  ////////////////////////////////////////////////////////////////
  // Property "sendFailWarnInterval"
  ////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code sendFailWarnInterval} property.
   * @see com.tridium.nc.alarms.BCloudAlarmRecipient#getSendFailWarnInterval
   * @see com.tridium.nc.alarms.BCloudAlarmRecipient#setSendFailWarnInterval
   */
  public static final Property sendFailWarnInterval = newProperty(5, BRelTime.makeHours(1), null);

  /**
   * Get the {@code sendFailWarnInterval} property.
   * @see com.tridium.nc.alarms.BCloudAlarmRecipient#sendFailWarnInterval
   */
  public BRelTime getSendFailWarnInterval() { return (BRelTime)get(sendFailWarnInterval); }

  /**
   * Set the {@code sendFailWarnInterval} property.
   * @see com.tridium.nc.alarms.BCloudAlarmRecipient#sendFailWarnInterval
   */
  public void setSendFailWarnInterval(BRelTime v) { set(sendFailWarnInterval, v, null); }

  ////////////////////////////////////////////////////////////////
  // Property "lastSentToCloud"
  ////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code lastSentToCloud} property.
   * @see com.tridium.nc.alarms.BCloudAlarmRecipient#getLastSentToCloud
   * @see com.tridium.nc.alarms.BCloudAlarmRecipient#setLastSentToCloud
   */
  public static final Property lastSentToCloud = newProperty(1, BAbsTime.NULL, null);

  /**
   * Get the {@code lastSentToCloud} property.
   * @see com.tridium.nc.alarms.BCloudAlarmRecipient#lastSentToCloud
   */
  public BAbsTime getLastSentToCloud() { return (BAbsTime)get(lastSentToCloud); }

  /**
   * Set the {@code lastSentToCloud} property.
   * @see com.tridium.nc.alarms.BCloudAlarmRecipient#lastSentToCloud
   */
  public void setLastSentToCloud(BAbsTime v) { set(lastSentToCloud, v, null); }

  ////////////////////////////////////////////////////////////////
  // Action "sendBatchAlarms"
  ////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code sendBatchAlarms} action.
   * @see com.tridium.nc.alarms.BCloudAlarmRecipient#sendBatchAlarms()
   */
  public static final Action sendBatchAlarms = newAction(4, null);

  /**
   * Invoke the {@code sendBatchAlarms} action.
   * @see com.tridium.nc.alarms.BCloudAlarmRecipient#sendBatchAlarms
   */
  public void sendBatchAlarms() { invoke(sendBatchAlarms, null, null); }

  //////////////////////////////////////////////////////////////////
  // Type
  //////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BCloudAlarmRecipient.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  /////////////////////////////////////////////////////////////////
  // Lifecycle
  //////////////////////////////////////////////////////////////////
  
  @Override
  public void started()
  {
    // Resolves the device first, so handleAlarm can usually skip resolution. Seeding
    // lastSentToCloud with the start time gives sendAlarm a baseline for choosing between a
    // new-alarm and a changed-alarm message.
    setupConnector();
    if (getLastSentToCloud() == BAbsTime.NULL)
    {
      setLastSentToCloud(BAbsTime.now());
    }
    // The array is only allocated while batching is on; handleAlarm writes into it without a null
    // check on the batching path.
    if (getEnableBatchAlarms())
    {
      pendingAlarms = new BAlarmRecord[getAlarmBatchSize()];
    }
  }

  @Override
  public void changed(Property prop, Context context) {
    // Property edits made before the component is running are ignored; started then reads the
    // final values.
    if (!isRunning())
    {
      return;
    }
    
    if (prop.equals(device))
    {
      // Clearing the cached device forces setupConnector to resolve the new ord instead of keeping
      // the old device.
      resolvedDevice = null;
      setupConnector();
    }
    if (enableBatchAlarms.equals(prop))
    {
      // Turning batching on starts with an empty array at the current size. Turning it off flushes
      // anything still pending before the array is dropped, so no queued alarm is left behind in a
      // null array.
      if (getEnableBatchAlarms())
      {
        pendingAlarms = new BAlarmRecord[getAlarmBatchSize()];
        pendingAlarmCount = 0;
      }
      else if (pendingAlarmCount > 0)
      {
        doSendBatchAlarms();
        pendingAlarms = null;
      }
    }
    // nothing to resize while batching is disabled
    else if (alarmBatchSize.equals(prop) && pendingAlarms != null)
    {
      // When the batch shrinks to or below the number already pending, flush first so the copy
      // below fits in the smaller array with room for the next alarm.
      if (pendingAlarmCount >= getAlarmBatchSize())
      {
        doSendBatchAlarms();
      }
      // Example: 30 pending and the size lowered to 20 flushes first, so the count is 0 and
      // nothing is copied. With 10 pending and the new size 20, the 10 are copied into the new
      // array.
      BAlarmRecord[] tmpAlarms = new BAlarmRecord[getAlarmBatchSize()];
      alarmBatchLock.lock();
      try
      {
        System.arraycopy(pendingAlarms, 0, tmpAlarms, 0, pendingAlarmCount);
        pendingAlarms = tmpAlarms;
      }
      finally
      {
        alarmBatchLock.unlock();
      }
    }
  }

  @Override
  public boolean isParentLegal(BComponent parent) {
    return parent instanceof BAlarmService || parent instanceof BAlarmClassFolder;
  }
  
  // Reuses the cached device when there is one, otherwise resolves the ord. If no device is found,
  // the previous connector is kept rather than cleared.
  private void setupConnector()
  {
    resolvedDevice = resolvedDevice == null ? getCloudConnectorDevice() : resolvedDevice;
    connector = resolvedDevice != null ? resolvedDevice.resolveConnector() : connector;
  }

  @Override
  public void handleAlarm(BAlarmRecord alarm)
  {
    // Either reference may be null after start-up or a device change, so resolution is retried on
    // every alarm until it succeeds.
    if (resolvedDevice == null || connector == null)
    {
      setupConnector();
    }
    
    // Without a device nothing can be sent: queued alarms are discarded and the flag is raised.
    // The flag then silences the disconnected warning until a send succeeds again.
    if (resolvedDevice == null)
    {
      log.warning(String.format(lexicon.getText("cloudAlarmRecipientNullDevice"), this.getDisplayName(null)));
      clearPendingAlarms();
      alarmSendFailLogFlag = true;
      return;
    }
    
    // While the network reports a fatal fault, the alarm is dropped and only the no-license text
    // is logged.
    if (!resolvedDevice.getNiagaraCloudNetwork().isFatalFault())
    {
      if (connector != null && connector.isConnected())
      {
        if (getEnableBatchAlarms())
        {
          alarmBatchLock.lock();
          try
          {
            if (alarmSendTicket == null)
            {
              // Only the first alarm of a batch schedules the flush, so the delay runs from that
              // alarm rather than from the latest one. clearPendingAlarms cancels the ticket, and
              // the next batch schedules a fresh one.
              alarmSendTicket = Clock.schedule(this, getAlarmBatchDelay(), sendBatchAlarms, null);
            }
            pendingAlarms[pendingAlarmCount++] = alarm;
            // When the array fills, for example at 100 with the default size, it is flushed at
            // once, before the timer fires.
            if (pendingAlarmCount >= getAlarmBatchSize())
            {
              doSendBatchAlarms();
            }
          }
          finally
          {
            // doSendBatchAlarms may already have released this lock on its own, so unlocking
            // unconditionally here could fail.
            if (alarmBatchLock.isHeldByCurrentThread())
            {
              alarmBatchLock.unlock();
            }
          }
        }
        else
        {
          sendAlarm(alarm);
        }
      }
      else
      {
        // The warning is logged once per outage; later alarms are discarded silently until a
        // successful send clears the flag.
        if (!alarmSendFailLogFlag)
        {
          log.warning("Cannot send alarms while the Cloud Connector is disconnected.");
        }
        clearPendingAlarms();
        alarmSendFailLogFlag = true;
      }
    }
    else
    {
      log.severe(lexicon.getText("alarms.noLicense"));
    }
  }
  
  // Cancels any pending flush and nulls the used slots so the discarded records are not kept
  // reachable. The array itself keeps its size.
  private void clearPendingAlarms()
  {
    if (alarmSendTicket != null)
    {
      alarmSendTicket.cancel();
      alarmSendTicket = null;
    }
    for (int lcv = 0; lcv < pendingAlarmCount; lcv++)
    {
      pendingAlarms[lcv] = null;
    }
    pendingAlarmCount = 0;
  }

  private void sendAlarm(BAlarmRecord alarmRecord) 
  {
    if (connector == null)
    {
      setupConnector();
    }
    // Whether a send is allowed is decided from a fresh resolution of the device ord, not from the
    // cached resolvedDevice.
    if (CloudUtilities.canSendMessage(getCloudConnectorDevice()))
    {
      CloudEncodeMsg alarmMsg;
      // An alarm already acked or returned to normal gets a changed message only if its timestamp
      // is not after the last successful send. Example: last sent at 10:00 and an acked alarm
      // stamped 9:50 gives a changed message. The same alarm stamped 10:05 gives a new message,
      // since the cloud has not yet seen it.
      if (!isNewAlarm(alarmRecord) && !getLastSentToCloud().isBefore(alarmRecord.getTimestamp()))
      {
        alarmMsg = resolvedDevice.getFactory().createAlarmChangedMsg();
      }
      else
      {
        alarmMsg = resolvedDevice.getFactory().createNewAlarmMsg();
      }
      Map<String, Object> properties = new HashMap<>();
      properties.put("Alarm", alarmRecord);
      properties.put("SystemGuid", connector.getId());
    
      // Captured before the asynchronous send, so the callback records the update time of the
      // alarm as it was sent.
      BAbsTime lastUpdate = alarmRecord.getLastUpdate();
      CompletableFuture<String> future = connector.sendMessage(alarmMsg.encode(properties), alarmMsg.getProperties(null))
        .whenComplete(( resp, err ) -> 
        {
          if (err != null)
          {
            // Failure warnings are rate-limited: the first failure warns and starts the interval,
            // and later failures inside it log at config level. Example: with a one hour interval,
            // failures at 10:00, 10:30 and 11:01 log warning, config, warning.
            if (lastSendFailTime != null && BAbsTime.now().getMillis() - lastSendFailTime.getMillis() <= getSendFailWarnInterval().getMillis())
            {
              log.config("Failed to send alarm message to cloud.");
            }
            else
            {
              lastSendFailTime = BAbsTime.now();
              log.warning("Failed to send alarm message to cloud.");
            }
          }
          else
          {
            // A success clears the throttle, so the next failure warns immediately.
            // lastSentToCloud only moves forward, even when sends complete out of order.
            lastSendFailTime = null;
            if (lastUpdate.isAfter(getLastSentToCloud()))
            {
              setLastSentToCloud(lastUpdate);
            }
            log.fine("Alarm message sent to cloud successfully.");
            alarmSendFailLogFlag = false;
          }
        });
      // Only a future already failed when sendMessage returns is inspected here. A full queue
      // makes the calling thread pause one second, which slows the next alarm delivered on that
      // thread.
      if (future.isCompletedExceptionally())
      {
        try
        {
          future.get();
        }
        catch (ExecutionException e)
        {
          if ("Queue full, try again later.".equals(e.getCause().getMessage()))
          {
            try
            {
              Thread.sleep(1000L);
            }
            catch (InterruptedException ignored)
            {
              // The interrupt status is restored so callers further up can still see it.
              Thread.currentThread().interrupt();
            }
          }
        }
        catch (InterruptedException ignored)
        {
          Thread.currentThread().interrupt();
        }
      }
    }
  }
  
  // An alarm counts as new only while it has neither an ack time nor a normal time.
  private static boolean isNewAlarm(BAlarmRecord rec)
  {
    return rec.getAckTime().isNull() && rec.getNormalTime().isNull();
  }

  // Resolves the ord on every call, which is why setupConnector caches the result in
  // resolvedDevice. A wrong component type or an unresolvable ord is reported as a warning and
  // yields null instead of an exception.
  public final BCloudDevice getCloudConnectorDevice()
  {
    try
    {
      if (getDevice().isNull())
      {
        return null;
      }
      return (BCloudDevice)getDevice().get();
    }
    catch (ClassCastException | UnresolvedException cce)
    {
      log.warning(String.format(lexicon.getText("cloudAlarmRecipientInvalidDevice"), this.getDisplayName(null)));
      return null;
    }
  }
  
  // Runs both from the scheduled sendBatchAlarms action and directly from handleAlarm and changed.
  // When called from handleAlarm, the lock is already held and is released in this method's
  // finally block.
  public void doSendBatchAlarms()
  {
    
    if (resolvedDevice == null || connector == null)
    {
      setupConnector();
    }
    // With no device or no connection the batch is discarded rather than kept for a later retry.
    if (resolvedDevice == null || connector == null || !connector.isConnected())
    {
      log.warning(lexicon.getText("alarms.noCCConnection"));
      clearPendingAlarms();
      return;
    }
    if (!alarmBatchLock.isHeldByCurrentThread())
    {
      alarmBatchLock.lock();
    }
    
    BAlarmRecord[] alarms;
    try
    {
      // A timer firing after the array was already flushed finds nothing to send and only clears
      // the ticket.
      if (pendingAlarmCount == 0)
      {
        clearPendingAlarms();
        return;
      }
      // Pending records are copied into an exact-size array and the shared one is cleared, so
      // encoding and sending run outside the lock while new alarms keep arriving.
      alarms = new BAlarmRecord[pendingAlarmCount];
      System.arraycopy(pendingAlarms, 0, alarms, 0, pendingAlarmCount);
      clearPendingAlarms();
    }
    finally
    {
      alarmBatchLock.unlock();
    }
    CloudEncodeMsg alarmMsg = resolvedDevice.getFactory().createBatchAlarmMsg();
    Map<String, Object> properties = new HashMap<>();
    properties.put(resolvedDevice.getConstant("ALARMS"), alarms);
    properties.put(resolvedDevice.getConstant("SYSTEMGUID"), connector.getId());
    
    // Finds the latest last-update time in the batch, scanning from the end. Example: updates
    // 10:01, 10:05 and 10:03 give 10:05, which becomes lastSentToCloud if it is later than the
    // current value.
    BAbsTime lat = alarms[alarms.length - 1].getLastUpdate();
    for (int lcv = alarms.length - 2; lcv >= 0; lcv--)
    {
      if (alarms[lcv].getLastUpdate().getMillis() > lat.getMillis())
      {
        lat = alarms[lcv].getLastUpdate();
      }
    }
    // Effectively final copies for use inside the completion callback.
    final BAbsTime lastAlarmTime = lat;
    final int alarmsLength = alarms.length;
    connector.sendMessage(alarmMsg.encode(properties), alarmMsg.getProperties(null))
      .whenComplete((resp, err) -> 
      {
        if (err != null)
        {
          if (lastSendFailTime != null && BAbsTime.now().getMillis() - lastSendFailTime.getMillis() <= getSendFailWarnInterval().getMillis())
          {
            log.config("Failed to send alarms message to cloud.");
          }
          else
          {
            lastSendFailTime = BAbsTime.now();
            log.warning("Failed to send alarms message to cloud.");
          }
        }
        else
        {
          lastSendFailTime = null;
          if (lastAlarmTime.isAfter(getLastSentToCloud()))
          {
            setLastSentToCloud(lastAlarmTime);
          }
          log.fine(() -> String.format("%d Alarm messages sent to cloud successfully.", alarmsLength));
          alarmSendFailLogFlag = false;
        }
      });
  }

  @Override
  public BIcon getIcon()
  {
    return icon;
  }

  //////////////////////////////////////////////////////////////////
  // Fields
  //////////////////////////////////////////////////////////////////
  
  private volatile BICloudConnector connector;
  // Cached result of getCloudConnectorDevice; it is volatile because send callbacks and the timer
  // may run on other threads.
  private volatile BCloudDevice resolvedDevice;
  
  // Non-null while a batch flush is scheduled; handleAlarm schedules only when it is null.
  private Clock.Ticket alarmSendTicket = null;
  // Number of filled slots at the front of pendingAlarms; slots at this index and beyond are null
  // or unused.
  private int pendingAlarmCount = 0;
  private BAlarmRecord[] pendingAlarms = null;
  // Start of the current warning interval for failed sends; it is null after a success.
  private BAbsTime lastSendFailTime = null;
  // Set when alarms are dropped for lack of a device or connection, and cleared by the next
  // successful send.
  private boolean alarmSendFailLogFlag = false;
  
  private static final BIcon icon = BIcon.make(BIcon.std("alarm.png"), BIcon.std("badges/alarm.png"));
  private static final Logger log = Logger.getLogger("ncloud.alarm");
  private static final Lexicon lexicon = Lexicon.make("nCloudDriver");
  // Being static, this one lock is shared by every instance of this class.
  private static final ReentrantLock alarmBatchLock = new ReentrantLock(); //limits access to the pending alarms array to a single thread. 
}
