package com.tridium.nc.history;

import com.tridium.cloud.client.BICloudConnector;
import com.tridium.cloud.client.NiagaraMessageType;
import com.tridium.nc.BCloudDevice;
import com.tridium.nc.CloudMessageCallback;
import com.tridium.nc.CloudUtilities;
import com.tridium.nc.devices.CloudDecodeMsg;
import com.tridium.nc.devices.CloudEncodeMsg;
import com.tridium.nc.devices.CloudMessage;
import com.tridium.nc.devices.CloudPointData;
import com.tridium.nc.devices.sentience.history.HistorySample;
import com.tridium.nc.devices.sentience.history.SentienceLastHistoryResponseV1;
import com.tridium.util.CompUtil;

import java.io.IOException;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import javax.baja.agent.AgentList;
import javax.baja.collection.TableCursor;
import javax.baja.control.BControlPoint;
import javax.baja.control.trigger.BIntervalTriggerMode;
import javax.baja.control.trigger.BManualTriggerMode;
import javax.baja.control.trigger.BTimeTrigger;
import javax.baja.control.trigger.BTriggerMode;
import javax.baja.driver.history.BHistoryDeviceExt;
import javax.baja.history.BCollectionInterval;
import javax.baja.history.BHistoryConfig;
import javax.baja.history.BHistoryId;
import javax.baja.history.BHistoryRecord;
import javax.baja.history.BHistoryService;
import javax.baja.history.BHistorySummary;
import javax.baja.history.BIHistory;
import javax.baja.history.HistoryNotFoundException;
import javax.baja.history.db.BHistoryDatabase;
import javax.baja.history.db.HistoryDatabaseConnection;
import javax.baja.naming.BOrd;
import javax.baja.naming.BOrdList;
import javax.baja.naming.SlotPath;
import javax.baja.nre.annotations.Facet;
import javax.baja.nre.annotations.NiagaraAction;
import javax.baja.nre.annotations.NiagaraActions;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.spy.SpyWriter;
import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BLink;
import javax.baja.sys.BObject;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.ExecutorUtil;
import javax.baja.util.Lexicon;

/**
 * History device extension that exports histories of a cloud device to the cloud.
 */
@NiagaraType
@NiagaraProperties({
  @NiagaraProperty(
    name = "retryTrigger",
    type = "BTimeTrigger",
    defaultValue = "new BTimeTrigger(BManualTriggerMode.make())",
    override = true,
    flags = Flags.HIDDEN | Flags.READONLY
  ),
  @NiagaraProperty(
    name = "lastHistoryTimestamp",
    type = "BAbsTime",
    defaultValue = "BAbsTime.NULL",
    flags = Flags.READONLY
  ),
  @NiagaraProperty(
    name = "batchTriggerTime",
    type = "BTimeTrigger",
    defaultValue = "new BTimeTrigger(BIntervalTriggerMode.make(BRelTime.makeMinutes(15)))",
    flags = 0
  ),
  @NiagaraProperty(
    name = "historyBatchSize",
    type = "int",
    defaultValue = "500",
    facets = {
      @Facet(name = "BFacets.MIN", value = "100"),
      @Facet(name = "BFacets.MAX", value = "10000")
    },
    flags = 0
  ),
  @NiagaraProperty(
    name = "maxBackfillDuration",
    type = "BRelTime",
    defaultValue = "BRelTime.makeHours(1)",
    facets = {@Facet(name = "BFacets.MIN", value = "BRelTime.make(0)")},
    flags = 0
  )
})
@NiagaraActions({
  @NiagaraAction(
    name = "pingLastHistory"
  ),
  @NiagaraAction(
    name = "execute",
    flags = Flags.ASYNC
  ),
  @NiagaraAction(
    name = "learnHistories",
    parameterType = "BCloudHistoryExportLearnConfig",
    defaultValue = "new BCloudHistoryExportLearnConfig()",
    flags = Flags.HIDDEN,
    returnType = "BOrd"
  )
})
public class BCloudHistoryDeviceExt
  extends BHistoryDeviceExt
{
  public static final Property retryTrigger = newProperty(Flags.HIDDEN | Flags.READONLY, new BTimeTrigger(BManualTriggerMode.make()), null);
  public static final Property lastHistoryTimestamp = newProperty(Flags.READONLY, BAbsTime.NULL, null);

  /**
   * Timestamp of the last history point that was saved in the cloud hub.
   */
  public BAbsTime getLastHistoryTimestamp() {
    return (BAbsTime)get(lastHistoryTimestamp);
  }

  /**
   * Timestamp of the last history point that was saved in the cloud hub.
   */
  public void setLastHistoryTimestamp(BAbsTime v) {
    set(lastHistoryTimestamp, v, null);
  }

  /**
   * The interval between attempts to send the histories.
   */
  public static final Property batchTriggerTime = newProperty(0, new BTimeTrigger(
    BIntervalTriggerMode.make(BRelTime.makeMinutes(15))), null);

  /**
   * The interval between attempts to send the histories.
   */
  public BTimeTrigger getBatchTriggerTime() {
    return (BTimeTrigger)get(batchTriggerTime);
  }

  /**
   * The interval between attempts to send the histories.
   */
  public void setBatchTriggerTime(BTimeTrigger v) {
    set(batchTriggerTime, v, null);
  }

  /**
   * Batch size for sending history data.
   */
  public static final Property historyBatchSize = newProperty(0, 500,
    BFacets.make(
      BFacets.make("min", 100),
      BFacets.make("max", 10000)));

  /**
   * Batch size for sending history data.
   */
  public int getHistoryBatchSize() {
    return getInt(historyBatchSize);
  }

  /**
   * Batch size for sending history data.
   */
  public void setHistoryBatchSize(int v) {
    setInt(historyBatchSize, v, null);
  }

  /**
   * How far back from the current time that the last history timestamp for the histories
   * to be sent is allowed to be set.
   */
  public static final Property maxBackfillDuration = newProperty(0, BRelTime.makeHours(1),
    BFacets.make("min", BRelTime.make(0)));

  /**
   * Represents e duration of time how far back from the current time that the last
   * history timestamp for the histories to be sent is allowed to be set.
   */
  public BRelTime getMaxBackfillDuration() {
    return (BRelTime)get(maxBackfillDuration);
  }

  /**
   * Represents e duration of time how far back from the current time that the last
   * history timestamp for the histories to be sent is allowed to be set.
   */
  public void setMaxBackfillDuration(BRelTime v) {
    set(maxBackfillDuration, v, null);
  }

  /**
   * Requests the last history timestamp recorded in the cloud.
   */
  public static final Action pingLastHistory = newAction(0, null);

  /**
   * Requests the last history timestamp recorded in the cloud.
   */
  public void pingLastHistory() {
    invoke(pingLastHistory, null, null);
  }

  /**
   * Sends the histories to the cloud through the cloud connector.
   */
  public static final Action execute = newAction(Flags.ASYNC, null);

  /**
   * Sends the histories to the cloud through the cloud connector.
   */
  public void execute() {
    invoke(execute, null, null);
  }

  /**
   * Learn histories to export.
   */
  public static final Action learnHistories = newAction(Flags.HIDDEN, new BCloudHistoryExportLearnConfig(), null);

  /**
   * Learn histories to export.
   */
  public BOrd learnHistories(BCloudHistoryExportLearnConfig parameter) {
    return (BOrd)invoke(learnHistories, parameter, null);
  }

  //endregion Actions

  //region Type

  @Override
  public Type getType() {
    return TYPE;
  }

  /**
   * This device extension's type
   */
  public static final Type TYPE = Sys.loadType(BCloudHistoryDeviceExt.class);

  //endregion Type

  //region Lifecycle

  @Override
  public void started()
    throws Exception
  {
    super.started();
    // Only logs when the interval is short and does not change it: under 1 minute is severe, under
    // 5 minutes a warning, under 15 minutes info.
    checkBatchInterval();
    // Uses a single background thread, so history sends and the scheduled closing of the lingering
    // database connection run one after another.
    executor = ExecutorUtil.newSingleThreadBackgroundScheduledExecutor("nCloudDriver.history", 2L, TimeUnit.MINUTES);
    // The link is transient, so it is rebuilt at each start and not saved; every batch trigger
    // fire then calls execute.
    add(null, new BLink(getBatchTriggerTime().getOrdInSession(), "fireTrigger", "execute", true), Flags.TRANSIENT | Flags.HIDDEN);
  }

  @Override
  public void stopped()
    throws Exception
  {
    super.stopped();
    // shutdownNow drops queued work, including a pending connection close, so a lingering
    // hdbConnection is closed here directly.
    executor.shutdownNow();
    clearDbConnection();
  }

  /**
   * The scheduled function called by the trigger to send the histories to the cloud.
   */
  public void doExecute() {
    // The export is moved onto the single-thread executor so the trigger thread is not blocked,
    // and runs never overlap. A trigger fire while sending is not possible is simply dropped.
    if (CloudUtilities.canSendMessage(getCloudConnectorDevice())) {
      executor.submit(this::executeHistories);
    }
  }

  /**
   * Request the last history timestamp from the Niagara cloud storage.
   */
  public void doPingLastHistory() {
    // The connector is resolved before the send check; the request is sent without waiting, and
    // any reply is handled through the last history callback.
    BCloudDevice device = (BCloudDevice)getDevice();
    BICloudConnector connector = device.resolveConnector();
    if (CloudUtilities.canSendMessage(getCloudConnectorDevice())) {
      CloudEncodeMsg request = ((BCloudDevice)getDevice()).getFactory().createLastHistoryRequestMsg();
      connector.sendMessage(request.encode(null), request.getProperties(null))
        .whenComplete((resp, err) -> {
          if (err != null) {
            log.warning("request to receive last history timestamp failed");
          }
        });
    }
  }


  public BOrd doLearnHistories(BCloudHistoryExportLearnConfig learnConfig, Context cx) {
    BCloudHistoryLearnJob job = new BCloudHistoryLearnJob(this, learnConfig);
    return job.submit(null);
  }

  //endregion Lifecycle

  //region Object Model Management
  /**
   * The type of slot children serving as history exports.
   */
  public Type getExportDescriptorType()
  {
    return BCloudHistoryExport.TYPE;
  }

  /**
   * The type of slot child serving as the history folder.
   */
  public Type getArchiveFolderType()
  {
    return BCloudHistoryFolder.TYPE;
  }

  /**
   * Does this extension support a generic archive folder.
   */
  public boolean supportsGenericArchiveFolder()
  {
    return false;
  }

  /**
   * Removes the generic device histories view from the agent list.
   */
  @Override
  public AgentList getAgents(Context cx)
  {
    AgentList agents = super.getAgents(cx);
    // The generic device histories view is removed from the agents for this extension.
    agents.remove("history:DeviceHistoriesView");
    return agents;
  }
  //endregion Object Model Management

  //region Histories

  /**
   * Sets the LastSentToCloud timestamp on all History Exports if the OldestBackfillStart
   * is after the last sent to cloud and will meet either of the following criteria:
   * <ul>
   *   <li>
   *     The history has collected at least <code>HISTORY_BACKFILL_RECORD_COUNT_LIMIT</code> records.<br/>
   *     This criteria applies to Irregular Interval histories only.
   *   </li>
   *   <li>
   *     The <code>maxBackfillDuration</code> is not shorter than the history's RegularInterval duration
   *   </li>
   * </ul>
   * Otherwise, if we set the last sent to cloud to a time when history did not record
   * regularly, the history data sent to cloud may be empty.
   * If the last sent time ends up being beyond the last history time,
   * then no history records will be sent to cloud.
   */
  public void setBackfillStartTime() {
    // With the default 1 hour duration and a current time of 12:00, the backfill start is 11:00.
    final BAbsTime oldestBackfillStart = BAbsTime.now().subtract(getMaxBackfillDuration());

    log.fine(() -> String.format("Checking lastSentToCloud on history exports using backfill start %s",
      oldestBackfillStart)
    );

    int backfillStartSetCount = 0;

    final BHistoryService service = (BHistoryService)Sys.getService(BHistoryService.TYPE);
    BHistoryDatabase database = service.getDatabase();
    if(database == null) {
      return;
    }

    try (HistoryDatabaseConnection conn = database.getDbConnection(null)) {
      for (BCloudHistoryExport cloudHistoryExport : CompUtil.getDescendants(this, BCloudHistoryExport.class)) {
        // History ids are stored in shorthand and resolved against this station's name before
        // lookup.
        BIHistory h = conn.getHistory(cloudHistoryExport.getHistoryId().fromShorthand(Sys.getStation().getStationName()));
        if (h != null) {
          BHistorySummary hSumm = conn.getSummary(h);
          if (hSumm != null) {
            BHistoryConfig hCfg = h.getConfig();
            if (shouldLimitBackfill(cloudHistoryExport, oldestBackfillStart, hSumm, hCfg)) {
              backfillStartSetCount++;
              // Moving lastSentToCloud forward skips every record older than the backfill start on
              // the next export run.
              cloudHistoryExport.setLastSentToCloud(oldestBackfillStart);
            }
          }
        }
      }
    }
    if (backfillStartSetCount > 0) {
      log.info(String.format(
        "The backfill start time of %s was used to set lastSentToCloud on %s history exports; " +
          "history records earlier than this will not be sent to the cloud.",
        oldestBackfillStart,
        backfillStartSetCount
      ));
    }
  }

  // Returns true only when the history has records newer than the backfill start and the export's
  // mark is not after it. Irregular histories also need at least
  // HISTORY_BACKFILL_RECORD_COUNT_LIMIT records; regular histories need an interval no longer than
  // maxBackfillDuration.
  public boolean shouldLimitBackfill(BCloudHistoryExport export,
    BAbsTime oldestBackfillStart, BHistorySummary summary, BHistoryConfig config) {
    BCollectionInterval interval = config.getInterval();

    // History has nothing newer than the backfill start, do not set the backfill
    if(summary.getLastTimestamp().isBefore(oldestBackfillStart))
      return false;

    // If the last sent time is already set to after the oldest backfill time, do not set
    if(export.getLastSentToCloud().isAfter(oldestBackfillStart))
      return false;

    if (interval.isIrregular()) {
      if (summary.getRecordCount() < HISTORY_BACKFILL_RECORD_COUNT_LIMIT)
        return false;
    } else if (interval.getInterval().getMillis() > getMaxBackfillDuration().getMillis()) {
      // history interval duration > backfill duration limit
      return false;
    }
    return true;
  }

  private void checkBatchInterval() {
    BTriggerMode trigger = getBatchTriggerTime().getTriggerMode();
    if (trigger instanceof BIntervalTriggerMode) {
      BRelTime interval = ((BIntervalTriggerMode)trigger).getInterval();
      long intervalMillis = interval.getMillis();
      if (intervalMillis < updateIntervalErrorMS)
        log.severe("Specified History Batch Trigger Time Interval is too short.");
      else if (intervalMillis < updateIntervalWarnMS)
        log.warning("Specified History Batch Trigger Time Interval is too short.");
      else if (intervalMillis < updateIntervalInfoMS)
        log.info("Specified History Batch Trigger Time Interval is too short.");
    }
  }

  /**
   * Find the node with the cloud connector for the station and post the history file data to it.
   */
  public void executeHistories() {
    // This runs on the background executor. A connector that has dropped since doExecute checked
    // it causes a warning and no export.
    BICloudConnector connector = getCloudConnectorDevice().resolveConnector();
    if (connector == null || !connector.isConnected()) {
      log.warning("Cloud Connector not connected while attempting to send histories");
      return;
    }

    final BHistoryService service = (BHistoryService)Sys.getService(BHistoryService.TYPE);
    BHistoryDatabase database = service.getDatabase();
    if(database == null) {
      return;
    }

    // All histories share a single record list, so records of several exports
    // are batched together into the same message.
    ArrayList<CloudPointData> multiHistoryRecordList = new ArrayList<>();

    ArrayList<HistoryMessageMetadata> contributingHistoryExportList = new ArrayList<>();

    // start just after the last record already sent
    final BRelTime ms = BRelTime.make(1);
    final String stationName = Sys.getStation().getStationName();
    try (HistoryDatabaseConnection conn = database.getDbConnection(null)) {
      for (BCloudHistoryExport cloudHistoryExport : CompUtil.getDescendants(this, BCloudHistoryExport.class)) {
        // Exports in fatal fault or disabled are skipped without being marked as failed.
        if (cloudHistoryExport.isFatalFault() || cloudHistoryExport.getStatus().isDisabled()) {
          continue;
        }
        try {
          if(cloudHistoryExport.getHistoryId() == null) {
            continue;
          }
          BHistoryId id = cloudHistoryExport.getHistoryId().fromShorthand(stationName);
          BIHistory historyFromDB = conn.getHistory(id);
          // Throwing moves control to the catch below, which marks this export as failed and lets
          // the loop go on to the next export.
          if(historyFromDB == null) {
            // Throw an exception so the cloudHistoryExport shows it is failing
            throw new HistoryNotFoundException();
          }
          BAbsTime startTime = cloudHistoryExport.getLastSentToCloud();
          // The time query includes its start time, so one millisecond is added to avoid sending
          // the last sent record again.
          if (startTime != null)
            startTime = startTime.add(ms);

          // A null end time queries through the newest record.
          TableCursor<BHistoryRecord> cursor = conn.timeQuery(historyFromDB, startTime, null).cursor();
          if (!exportHistory(connector, SlotPath.escape(HISTORY + historyFromDB.getId().toString()), cursor,
            multiHistoryRecordList, contributingHistoryExportList, cloudHistoryExport)) {
            // Returning here skips the final send, so records already collected for other exports
            // are not sent this run; their lastSentToCloud is unchanged, so they are read again
            // next time.
            log.warning("Unable to enqueue history message for delivery; aborting export for " +
              cloudHistoryExport.getName() + " [" + cloudHistoryExport.getHistoryId() + ']');
            // Message queue is full; abort sending histories immediately
            return;
          }

        } catch (Exception e) {
          log.warning("Could not send history records to the cloud for history export "
            + cloudHistoryExport.getName() + " [" + cloudHistoryExport.getHistoryId() + "]: " + e);
          cloudHistoryExport.executeFail(lexicon.getText("historyDevExtFail.unknown", new Object[]{e}));
        }
      }
    }
    if (!multiHistoryRecordList.isEmpty()) {
      sendHistoryMessages(connector, multiHistoryRecordList, contributingHistoryExportList);
    }
  }

  boolean exportHistory(BICloudConnector connector, String pointId, TableCursor<BHistoryRecord> cursor,
                        ArrayList<CloudPointData> multiHistoryRecordList,
                        ArrayList<HistoryMessageMetadata> contributingHistoryExportList,
                        BCloudHistoryExport cloudHistoryExport) {
    // Starts at the export's current mark, so an export with no new records adds no metadata and
    // does not change that mark.
    BAbsTime lastTimestamp = cloudHistoryExport.getLastSentToCloud();
    BAbsTime startTimestamp = lastTimestamp;
    int batchSize = getHistoryBatchSize();
    while (cursor.next()) {
      BHistoryRecord historyRecord = cursor.get();
      lastTimestamp = historyRecord.getTimestamp();
      // convert timestamp between niagara and cloud
      OffsetDateTime timeStamp = OffsetDateTime.parse(lastTimestamp.encodeToString());
      HistorySample pointData = HistoryUtil.buildpointData(historyRecord, pointId, timeStamp);
      // Records that produce no sample are skipped, but lastTimestamp has already moved past them,
      // so they count as sent once a later record from this export is delivered.
      if(pointData == null) {
        continue;
      }
      multiHistoryRecordList.add(pointData);
      if (multiHistoryRecordList.size() >= batchSize) {
        // Metadata is added at every flush point, so each message records which export reached
        // which timestamp. If the batch spans several exports, earlier exports have their entries
        // already in the list from the end of their own loop.
        contributingHistoryExportList.add(new HistoryMessageMetadata(cloudHistoryExport, startTimestamp, lastTimestamp));
        // A failed send is retried once right away. A second failure returns false so the caller
        // stops exporting; the records already read stay in the list and were never confirmed as
        // sent.
        if (!sendHistoryMessages(connector, multiHistoryRecordList, contributingHistoryExportList)) {
          // Try again
          if (!sendHistoryMessages(connector, multiHistoryRecordList, contributingHistoryExportList))
            return false;
        }
        startTimestamp = lastTimestamp;
      }
    }
    // Leftover records below the batch size stay in the shared list for the next export or the
    // final send, so metadata is queued only when this export actually contributed records.
    if (!multiHistoryRecordList.isEmpty()) {
      contributingHistoryExportList.add(new HistoryMessageMetadata(cloudHistoryExport, startTimestamp, lastTimestamp));
    }
    return true;
  }

  /**
   * Build the niagara history message and send it to the cloud.
   * @param connector Cloud connector device.
   * @param multiHistoryRecordList The list of points to send.
   * @param contributingHistoryExportList The exports whose records are in the message.
   * @return True if the message was accepted for delivery. False otherwise.
   */
  public boolean sendHistoryMessages(BICloudConnector connector, ArrayList<CloudPointData> multiHistoryRecordList,
                                     ArrayList<HistoryMessageMetadata> contributingHistoryExportList) {
    log.fine(String.format("Sending %s history records in one message", multiHistoryRecordList.size()));
    CloudEncodeMsg historyUpdateMsg = getCloudConnectorDevice().getFactory().createHistoryUpdateMsg(NiagaraMessageType.history);
    Map<String, Object> properties = new HashMap<>();
    properties.put("PointValues", multiHistoryRecordList);

    // The metadata is copied into an array before sending because the shared list is cleared on
    // return, while the completion callback may run later and still needs the exports that made up
    // this message.
    final HistoryMessageMetadata[] messageContributingHistoryExports = new HistoryMessageMetadata[contributingHistoryExportList.size()];
    contributingHistoryExportList.toArray(messageContributingHistoryExports);

    CompletableFuture<String> future =
      connector.sendMessage(historyUpdateMsg.encode(properties), historyUpdateMsg.getProperties(properties))
      .whenComplete((resp, err) -> {
        if (err != null) {
          log.warning("failed to send history message");
          // The counters are plain longs updated from completion callbacks and are shown only in
          // spy output.
          historyMessageFailureCount += 1;
          for (HistoryMessageMetadata contributingHistoryExport : messageContributingHistoryExports) {
            contributingHistoryExport.cloudHistoryExport.executeFail(lexicon.getText("historyDevExtFail.sendFailed", new Object[]{err.getMessage()}));
          }
        } else {
          // -- Get the maximum history time from each export --
          BAbsTime lastTimestamp = BAbsTime.make(0);
          for (HistoryMessageMetadata contributingHistoryExport : messageContributingHistoryExports)
          {
            // Sets this value on the export
            BAbsTime lastHistSend = contributingHistoryExport.setLastSendTime();
            if (lastHistSend.isAfter(lastTimestamp)) {
              lastTimestamp = lastHistSend;
            }
            contributingHistoryExport.cloudHistoryExport.executeOk();
          }

          // lastHistoryTimestamp only moves forward; a message that finishes late with older
          // records cannot lower it.
          if (lastTimestamp != null && lastTimestamp.isAfter(getLastHistoryTimestamp())) {
            setLastHistoryTimestamp(lastTimestamp);
          }
          historyMessageSuccessCount += 1;
          log.fine("History message sent successfully");
        }
      });
    // The send future can already be failed when sendMessage returns, such as when the connector
    // rejects the message outright; only that case is treated as "not accepted", and a later
    // asynchronous failure is handled in the callback instead.
    if (future.isCompletedExceptionally()) {
      try {
        future.get();
      } catch (ExecutionException e) {
        // A full queue gets a one-second pause so the immediate retry in exportHistory has a
        // chance to succeed; any other synchronous failure returns false at once.
        if ("Queue full, try again later.".equals(e.getCause().getMessage())) {
          try {
            Thread.sleep(1000);
          } catch(InterruptedException ignored) { Thread.currentThread().interrupt(); }
        }
      } catch(InterruptedException ignored) { Thread.currentThread().interrupt(); }
      return false;
    }

    // The lists are cleared only after the message is accepted, so on failure the same records and
    // metadata stay in place and the caller can resend them unchanged.
    multiHistoryRecordList.clear();
    contributingHistoryExportList.clear();
    return true;
  }

  public CloudMessageCallback getLastHistoryCallback() {
    return lastHistoryCallback;
  }

  /**
   * Job Callback for the last history timestamp recorded from cloud.
   */
  private class CloudLastHistoryCallback implements CloudMessageCallback
  {
    @Override
    public void onMessage(String messageId, CloudMessage decodedMessage, Context cx) {
      SentienceLastHistoryResponseV1 lastHistoryRequest = (SentienceLastHistoryResponseV1)decodedMessage;
      log.fine(() -> String.format("CloudLastHistory executing %s", messageId));
      try {
        // The cloud's TimeStamp overwrites lastHistoryTimestamp directly and may move it
        // backwards, unlike the forward-only update after a send.
        BAbsTime timestamp = BAbsTime.make((String)lastHistoryRequest.getData("TimeStamp"));
        setLastHistoryTimestamp(timestamp);
      } catch (IOException e) {
        log.severe(lexicon.getText("niagaraCloudService.listHistoryError") + ' ' + messageId);
      }
      log.info(() -> String.format("CloudLastHistory complete %s", messageId));
    }

    @Override
    public boolean enabled() {
      return true;
    }

    @Override
    public CloudEncodeMsg getResponse() {
      return null;
    }
    @Override
    public Map<String, Object> getResponseParams(String messageId, CloudDecodeMsg decodedMessage, int code, String msg) {
      return null;
    }
  }

  // Pairs an export with the mark its records in a message follow and the time of its newest
  // record there, so that mark is committed only after the send succeeds.
  static class HistoryMessageMetadata {
    private final BCloudHistoryExport cloudHistoryExport;
    private final BAbsTime startSendTime;
    private final BAbsTime lastSendTime;

    public HistoryMessageMetadata(BCloudHistoryExport export, BAbsTime startTime, BAbsTime lastTime) {
      cloudHistoryExport = export;
      startSendTime = startTime;
      lastSendTime = lastTime;
    }
    /**
     * Only moves the export's lastSentToCloud forward, and only when the message's records follow
     * on from it. For example, if the export already holds 10:05 and this message ended at 10:00,
     * 10:05 is kept and returned; if an earlier message failed and the export still holds 9:00, a
     * message of the records after 9:30 keeps 9:00, so the failed records are read again.
     */
    public BAbsTime setLastSendTime() {
      if(lastSendTime.isAfter(cloudHistoryExport.getLastSentToCloud()) &&
        !startSendTime.isAfter(cloudHistoryExport.getLastSentToCloud())) {
        cloudHistoryExport.setLastSentToCloud(lastSendTime);
      }
      // lastSendTime is used as the BAbsTime to check which one is the greatest, so we also return the exports value
      return cloudHistoryExport.getLastSentToCloud();
    }
  }

  /**
   * Registers a HistoryExport with its source component.
   */
  void registerHistoryExport(BComponent source, BCloudHistoryExport export)
  {
    historyExportbySourceMap.put(source, export);
  }

  /**
   * Unregisters a HistoryExport from its source component if it exists.
   */
  void unregisterHistoryExport(BComponent source, BCloudHistoryExport export)
  {
    // Removes the entry only if it still maps to this export, so unregistering a replaced export
    // leaves the newer registration in place.
    if (historyExportbySourceMap.get(source) == export)
    {
      historyExportbySourceMap.remove(source);
    }
  }

  /**
   * Retrieves a BHistoryExport using the BComponent from which the HistoryExport is sourcing the data.
   */
  public BCloudHistoryExport getHistoryExportBySource(BComponent source)
  {
    return historyExportbySourceMap.get(source);
  }

  /**
   * Returns history database connection, and queues it to be closed shortly.
   * @return History database connection
   */
  private HistoryDatabaseConnection getHdbConnection() {
    // The connection is reused for HDBCONN_LINGER_SEC seconds after it is first opened, not after
    // the last use; the scheduled close then empties the field so the next call opens a new
    // connection.
    if (hdbConnection != null) {
      return hdbConnection;
    }
    final BHistoryService service = (BHistoryService)Sys.getService(BHistoryService.TYPE);
    BHistoryDatabase database = service.getDatabase();
    if(database == null) {
      // Unlike the export paths, which quietly return when there is no database, lookups through
      // this method throw.
      throw new IllegalStateException("Cannot get HistoryDbConnection: history database is null");
    }
    hdbConnection = database.getDbConnection(null);
    // schedule to close after some delay
    executor.schedule(this::clearDbConnection, HDBCONN_LINGER_SEC, TimeUnit.SECONDS);
    return hdbConnection;
  }

  private synchronized void clearDbConnection() {
    // The field is read and cleared first, so a caller that runs after this point opens a new
    // connection instead of getting the one being closed.
    HistoryDatabaseConnection conn = hdbConnection;
    hdbConnection = null;
    if (conn != null) {
      conn.close();
    }
  }


  /**
   * Retrieves a BOrd for the space associated with a particular historyId
   */
  synchronized BOrd getSourceOrdForHistoryId(BHistoryId id) {
    logDbg.fine("getSourceOrdForHistoryId() hId=" + id);
    HistoryDatabaseConnection conn = getHdbConnection();

    BIHistory historyFromDB = conn.getHistory(id.fromShorthand(Sys.getStation().getStationName()));

    if (historyFromDB != null) {
      logDbg.finest("Calling HDE.getSourceOrd() from HDE getSourceOrdForHistoryId()...");
      return getSourceOrd(historyFromDB);
    } else {
      log.info("Cannot find ord for cloud history export: No history for historyId " + id);
      return BOrd.DEFAULT;
    }
  }


  /**
   * Retrieves the ord of the control point that is the source of a particular History object
   */
  BOrd getSourceOrd(BIHistory h) {
    BHistoryConfig config = h.getConfig();
    BOrdList srcList = config.getSource();
    logDbg.fine("getSourceOrd(" + h + " [" + h.getId() + "]): config.source:" + srcList);

    // The last ord in the source list is used; earlier entries are not tried if it fails to
    // resolve.
    int srcListSize = srcList.size();
    // Use the last entry of the source list.
    if (srcListSize > 0) {
      BOrd srcOrd = srcList.get(srcListSize - 1);
      BComponent srcPoint = null;
      try {
        BObject src = srcOrd.get(this);
        if (src == null) {
          log.fine("srcOrd resolved to null BObject??");
        } else {
          logDbg.fine("Resolved srcOrd " + srcOrd + " to type " + src.getType());
          // The resolved object may be a child of the point, so the nearest BControlPoint ancestor
          // is used.
          srcPoint = CloudUtilities.getParent(src.asComponent(), BControlPoint.TYPE);
          logDbg.finest("srcPoint for ord: " + (srcPoint != null ? srcPoint.getSlotPath() : "null"));

          if (srcPoint != null) {
            return ((BControlPoint)srcPoint).getOrdInSpace();
          }
        }
      } catch (Exception e) {
        logDbg.fine("Exception resolving ord " + srcOrd);
        log.config("Error attempting to get a source ord for cloud history export with historyId: " + h.getId() + " : " + e);
      }
      log.config("Cannot find any ord in the history config source ord list resolving to a local point for cloud history export with historyId: " + h.getId());
    } else {
      log.config("Cannot find ord. The history config source ord list is empty for cloud history export with historyId: " + h.getId());
    }
    return BOrd.DEFAULT;
  }

  public final BCloudDevice getCloudConnectorDevice()
  {
    return (BCloudDevice)getDevice();
  }

  @Override
  public void spy(SpyWriter out) throws Exception {
    out.startProps("Cloud Device History Extension");

    out.prop("History Messages Success Count", historyMessageSuccessCount);
    out.prop("History Messages Failure Count", historyMessageFailureCount);


    // spy table of the map of exports and corresponding points being exported
    out.prop("History Export Map size", historyExportbySourceMap.size());
    out.startTable(true);
    out.trTitle("History Export Map By Source Point", 3);
    out.w("<tr>") // create the header line
      .th("Source Point")
      .th("Cloud History Export")
      .th("History Id")
      .w("</tr>\n");
    // For each of the exports, we need to output data.
    historyExportbySourceMap.forEach((key, value) -> out.tr(
      key.getSlotPath(),
      value.getSlotPath(),
      value.getHistoryId())
    );
    out.endTable();

    out.endProps();

    super.spy(out);
  }

  //endregion Histories

  private final CloudLastHistoryCallback lastHistoryCallback = new CloudLastHistoryCallback();
  private final Lexicon lexicon = Lexicon.make("nCloudDriver");
  private static final Logger log = Logger.getLogger("ncloud.history");
  private ScheduledExecutorService executor;
  public static final String STATUS = "status";
  public static final int HISTORY_BATCH_RECORD_SIZE = 500;
  public static final int HISTORY_BACKFILL_RECORD_COUNT_LIMIT = 100;
  public static final String HISTORY = "history:/";
  private static final int REGISTER_DELAY_SEC = 10;
  private static final int HDBCONN_LINGER_SEC=10;
  /**
   * Batch trigger intervals below these milliseconds are reported as too short.
   */
  private static final long updateIntervalErrorMS = 60000L;
  private static final long updateIntervalWarnMS = 300000L;
  private static final long updateIntervalInfoMS = 900000L;

  /* State */
  private long historyMessageSuccessCount;
  private long historyMessageFailureCount;
  // Volatile because the connection is opened by callers and cleared by the executor thread.
  private volatile HistoryDatabaseConnection hdbConnection;

  // This map is a plain HashMap with no locking. It is keyed by source component, so each source
  // maps to one export and a later registration replaces an earlier one.
  private final Map<BComponent, BCloudHistoryExport> historyExportbySourceMap = new HashMap<>();
  private static final Logger logDbg = Logger.getLogger("ncloud.history.dbg");
}
