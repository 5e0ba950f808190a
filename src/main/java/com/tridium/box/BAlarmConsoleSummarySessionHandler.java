/*
 * Keeps a per-source alarm summary for one console session. The client pages through
 * queryMultiSourceSummary, which reads open alarms through a database cursor kept open between
 * calls, writes counts and a record for each source, and seeds the ack-state and latest-timestamp
 * maps. completeInitialization then closes that cursor and registers accept with the console
 * recipient. From then on, each alarm event adjusts a buffered Row for its source, and
 * detachEvents drains those rows in pages, filling in a record from the database where none was
 * buffered. The three maps are created in started(), cleared in stopped(), and guarded by
 * alarmMonitor.
 */
package com.tridium.box;

import com.tridium.alarm.BConsoleRecipient;
import com.tridium.box.json.BoxWriter;
import com.tridium.bql.filter.BFilterSet;
import com.tridium.json.JSONObject;
import com.tridium.json.JSONWriter;

import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.baja.alarm.AlarmSpaceConnection;
import javax.baja.alarm.BAckState;
import javax.baja.alarm.BAlarmRecord;
import javax.baja.alarm.BAlarmService;
import javax.baja.alarm.BAlarmSource;
import javax.baja.collection.AbstractReverseCursor;
import javax.baja.naming.BOrdList;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.nre.util.IntHashMap;
import javax.baja.spy.SpyWriter;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComplex;
import javax.baja.sys.BFacets;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BasicContext;
import javax.baja.sys.Clock;
import javax.baja.sys.Context;
import javax.baja.sys.Cursor;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.user.BUser;
import javax.baja.util.BUuid;

/**
 * BAlarmConsoleSummarySessionHandler aggregates alarm events per alarm source
 * into summary rows (open flag, acked/unacked/ackPending counts and the most
 * recent open alarm record).
 *
 * Updated rows are buffered and sent to the client when events are detached.
 * Rows that have no buffered record are filled in with the latest open alarm
 * for their source. Once the client's initial query is complete, it calls
 * completeInitialization(), which registers this handler for new alarm events.
 */
@NiagaraType
public final class BAlarmConsoleSummarySessionHandler
  extends BServerSessionHandler
  implements BiConsumer<BConsoleRecipient, BAlarmRecord>
{
  // Service Methods ///////////////////////////////////////////////////////////

  @Override
  public Type getType()
  {
    return TYPE;
  }

  /**
   * Type registration for this handler, returned by getType.
   */
  public static final Type TYPE = Sys.loadType(BAlarmConsoleSummarySessionHandler.class);

  // Construction //////////////////////////////////////////////////////////////

  public BAlarmConsoleSummarySessionHandler()
  {
    // The no-argument constructor takes the system-property limit. All other collaborators stay
    // null until init and started fill them in.
    this.alarmDownloadLimit = ALARM_DOWNLOAD_LIMIT;
  }

  /**
   * Values passed here take precedence: init only decodes the recipient, filter set and alarm
   * classes that are still null, and takes the user from the op only when none was given.
   */
  public BAlarmConsoleSummarySessionHandler(BConsoleRecipient recipient,
                                            BUser user,
                                            BFilterSet filterSet,
                                            BAlarmService service,
                                            Map<String, Set<String>> alarmClasses,
                                            int alarmDownloadLimit)
  {
    this.recipient = recipient;
    this.user = user;
    this.filterSet = filterSet;
    this.service = service;
    this.alarmClasses = alarmClasses;
    this.alarmDownloadLimit = alarmDownloadLimit;
  }

  // Public API ////////////////////////////////////////////////////////////////

  /**
   * Initialize this handler, filling in any recipient, user, filter set and
   * alarm classes that were not supplied on construction.
   */
  @Override
  public Object init(Object arg, BoxOp op)
    throws Exception
  {
    // The argument is cast to JSONObject, so a non-JSON argument fails with a ClassCastException
    // before anything is decoded.
    JSONObject params = (JSONObject)arg;

    if (recipient == null)
    {
      recipient = BAlarmChannel.decodeConsoleRecipient(params, op);
    }
    // The permission check runs whether the recipient was supplied or decoded, so a constructed
    // handler is still checked against the caller's op.
    checkReadPermissions(recipient, op);

    if (user == null)
    {
      user = op.getUser();
    }

    if (filterSet == null)
    {
      filterSet = BAlarmChannel.decodeFilterSet(params, op);
    }

    if (alarmClasses == null)
    {
      // This reads from service, so service must already be set here, either by the constructor or
      // by started().
      alarmClasses = BAlarmChannel.getAllSubscribedAlarmClasses(recipient, service, user);
    }

    return null;
  }

  @Override
  public boolean service(String key, Object body, BoxWriter out, BoxOp op)
      throws Exception
  {
    // Only these two keys are handled here. Returning false for any other key lets the caller
    // treat the request as unhandled.
    switch (key)
    {
      case "queryMultiSourceSummary":
        queryMultiSourceSummary(out, op);
        return true;
      case "completeInitialization":
        completeInitialization(out);
        return true;
      default:
        return false;
    }
  }

  public void started()
    throws Exception
  {
    // A service injected through the constructor is kept; otherwise the registered alarm service
    // is looked up.
    if (service == null)
      service = (BAlarmService)Sys.getService(BAlarmService.TYPE);

    // A LinkedHashMap keeps sources in the order their first event arrived since the last drain,
    // so detachEvents pages through them oldest first.
    newAlarmBuffer = new LinkedHashMap<>();
    ackStates = new IntHashMap();
    mostRecentPerSource = new HashMap<>();
  }

  public void stopped()
    throws Exception
  {
    // Unregistering first stops new accept calls from refilling the buffers that are cleared
    // below.
    if (recipient != null)
      recipient.unregisterAlarmHandler(this);
    closeInitialAlarmConnection();

    // The maps are cleared rather than set to null, so a late detachEvents or spy call still finds
    // empty collections.
    synchronized (alarmMonitor)
    {
      newAlarmBuffer.clear();
      ackStates.clear();
      mostRecentPerSource.clear();
    }
  }

  @Override
  public Object detachEvents(BoxOp op)
    throws Exception
  {
    JSONObject data = null;

    boolean moreAlarms = false;
    synchronized (alarmMonitor)
    {
      // An empty buffer leaves data null, so no events are sent and no follow-up is scheduled.
      if (!newAlarmBuffer.isEmpty())
      {
        final JSONObject sources = new JSONObject();
        final Iterator<BOrdList> iterator = newAlarmBuffer.keySet().iterator();
        while (iterator.hasNext())
        {
          final BOrdList src = iterator.next();
          final Row row = newAlarmBuffer.get(src);
          // Each row is removed as it is serialized. Because accept makes a new zeroed Row for a
          // source after this, the counts sent are changes since the previous drain, not totals.
          iterator.remove();

          final JSONObject jsonRow = new JSONObject();
          try
          {
            if (row.record != null)
              jsonRow.put("record", BAlarmChannel.encodeAlarm(row.record, op));
          }
          catch (IOException err)
          {
            // An encoding failure here is rethrown unchecked; the rows already removed from the
            // buffer in this call are not put back.
            throw new RuntimeException(err);
          }
          jsonRow.put("open", row.open);
          jsonRow.put("acked", row.acked);
          jsonRow.put("unacked", row.unacked);
          jsonRow.put("ackPending", row.ackPending);
          sources.put(src.toString(), jsonRow);

          // The check runs after the put, so a limit of 100 sends exactly 100 rows, and a limit of
          // 0 or less still sends one row per call. With 250 buffered sources and a limit of 100,
          // three drains are needed: 100, 100, then 50.
          if (sources.length() >= alarmDownloadLimit)
            break;
        }

        data = new JSONObject();
        data.put("sources", sources);
        moreAlarms = !newAlarmBuffer.isEmpty();
      }
    }

    // fill in any rows missing records
    if (data != null)
    {
      // This runs outside the lock because each lookup opens its own database connection. A row
      // lacks a record when its latest event closed an alarm, or when its open event was older
      // than the newest one already seen for that source.
      final JSONObject sourcesObj = data.getJSONObject("sources");
      final Iterator<String> it = sourcesObj.keys();
      while (it.hasNext())
      {
        final String source = it.next();
        final JSONObject sourceObj = sourcesObj.getJSONObject(source);
        if (!sourceObj.has("record"))
        {
          // The map key was written with BOrdList.toString() above, and BOrdList.make parses it
          // back to the source ord.
          final BAlarmRecord record = getLatestOpenAlarmForSource(BOrdList.make(source));
          if (record != null)
          {
            sourceObj.put("record", BAlarmChannel.encodeAlarm(record, op));
          }
        }
      }
    }

    // if more alarms to send fire newEvents
    if (moreAlarms)
    {
      // Asking the session for another event pass makes the next detachEvents call continue
      // draining the rows left in the buffer.
      final BServerSession serverSession = getServerSession();
      if (serverSession != null)
        serverSession.newEvents(this);
    }

    return data;
  }

  // BiConsumer Implementation ////////////////////////////////////////////////

  @Override
  public void accept(BConsoleRecipient recipient, BAlarmRecord record)
  {
    // Events are first checked against the recipient's alarm classes and then against the BQL
    // filter. A rejected event changes no state and does not notify the session.
    if (!BAlarmChannel.canShowAlarmRecord(record, alarmClasses, getAllAlarmClassesFromAlarmService()))
      return;

    if (filterSet.getPropertyCount() > 0 && !filterAccept(record))
      return;

    final boolean isOpen = record.isOpen();

    synchronized (alarmMonitor)
    {
      // Previous ack states are keyed by the int hashCode of the record's uuid, as stored below
      // and during the initial query.
      final BAckState oldAckState = (BAckState) ackStates.get(record.getUuid().hashCode());
      final Row row = newAlarmBuffer.computeIfAbsent(record.getSource(), key -> new Row());
      // forceCleared holds only when the alarm data carries a forceCleared entry and the record is
      // both acknowledged and back to normal.
      final boolean forceCleared = record.getAlarmData().get("forceCleared") != null
          && record.isAcknowledged() && record.isNormal();
      if (oldAckState != null)
      {
        // Each branch moves one count from the old state to the new one. The increment applies
        // only while the alarm is open, so a closed alarm just drops out of its old bucket. For
        // example, an open alarm going from ackPending to acked gives row.ackPending -1 and
        // row.acked +1.
        if (oldAckState != BAckState.acked && oldAckState != BAckState.ackPending
            && record.isAckPending())
        {
          if (LOG.isLoggable(Level.FINEST))
          {
            LOG.finest("unacked->ackPending");
          }

          row.unacked--;
          row.ackPending++;
        } else if (oldAckState == BAckState.ackPending && record.isAcknowledged())
        {
          if (LOG.isLoggable(Level.FINEST))
          {
            LOG.finest("ackPending->acked");
          }

          row.ackPending--;
          if (isOpen)
            row.acked++;
        } else if (oldAckState == BAckState.ackPending && !record.isAcknowledged()
            && !record.isAckPending())
        {
          if (LOG.isLoggable(Level.FINEST))
          {
            LOG.finest("ackPending->unacked");
          }

          row.ackPending--;
          if (isOpen)
            row.unacked++;
        } else if (oldAckState == BAckState.acked && !record.isAcknowledged()
            && !record.isAckPending())
        {
          if (LOG.isLoggable(Level.FINEST))
          {
            LOG.finest("acked->unacked");
          }

          row.acked--;
          if (isOpen)
            row.unacked++;
        } else if (oldAckState == BAckState.acked && record.isAckPending())
        {
          if (LOG.isLoggable(Level.FINEST))
          {
            LOG.finest("acked->ackPending");
          }

          row.acked--;
          if (isOpen)
            row.ackPending++;
        } else if (record.isAcknowledged()
            && oldAckState != BAckState.acked
            && oldAckState != BAckState.ackPending)
        {
          if (LOG.isLoggable(Level.FINEST))
          {
            LOG.finest("unacked->acked");
          }

          row.unacked--;
          if (isOpen)
            row.acked++;
        } else if (record.isAcknowledged()
            && oldAckState == BAckState.acked
            && forceCleared)
        {
          if (LOG.isLoggable(Level.FINEST))
          {
            LOG.finest("acked->acked+forceCleared");
          }

          row.acked--;
        } else if (record.isAcknowledged()
            && oldAckState == BAckState.acked
            && !isOpen) // Some acked and closed -> nothing to increment (only decrement)
        {
          if (LOG.isLoggable(Level.FINEST))
          {
            LOG.finest("acked->acked+!open");
          }

          row.acked--;
        } else
        {
          if (LOG.isLoggable(Level.FINEST))
          {
            LOG.finest("Unknown transition: " + oldAckState + "->" + record.getAckState().getTag());
          }
        }
      } else // Previously unknown alarm uuid
      {
        if (LOG.isLoggable(Level.FINEST))
        {
          LOG.finest("Cannot find previous state: " + record.getAckState().getTag());
        }

        // With no stored state, an open record adds one to its current state's count. A closed
        // record subtracts one from it instead, on the assumption that it had been counted under
        // that same state.
        if (record.isAcknowledged())
        {
          if (isOpen)
            row.acked++;
          else
            row.acked--;
        } else if (record.isAckPending())
        {
          if (isOpen)
            row.ackPending++;
          else
            row.ackPending--;
        } else
        {
          if (isOpen)
            row.unacked++;
          else
            row.unacked--;
        }
      }

      if (LOG.isLoggable(Level.FINEST) && forceCleared)
      {
        LOG.finest("force cleared detected");
      }

      // open reflects only the latest event for the source, not whether the source still has other
      // open alarms.
      row.open = isOpen;

      Long mostRecentTimestamp = mostRecentPerSource.get(record.getSource());

      if (isOpen)
      {
        // The >= lets an event with an equal timestamp replace the stored record. An update to the
        // newest alarm therefore refreshes the row's record.
        boolean newRecordIsMostRecent = mostRecentTimestamp == null ||
          record.getTimestamp().getMillis() >= mostRecentTimestamp;
        if (newRecordIsMostRecent)
        {
          // The record is copied before it is buffered, so the buffered row holds its own instance
          // rather than the one passed to this method.
          row.record = (BAlarmRecord)record.newCopy(true);
          mostRecentPerSource.put(record.getSource(), record.getTimestamp().getMillis());
        }

        ackStates.put(record.getUuid().hashCode(), record.getAckState());
      } else
      {
        // Clearing the record makes detachEvents look up the source's latest remaining open alarm
        // from the database.
        row.record = null;
        ackStates.remove(record.getUuid().hashCode());

        // The newest-timestamp entry is dropped only when the closed record is at least as new as
        // that entry. The next open event for the source then becomes its record whatever its
        // time.
        if (mostRecentTimestamp != null &&
          record.getTimestamp().getMillis() >= mostRecentTimestamp)
          mostRecentPerSource.remove(record.getSource());
      }

      if (LOG.isLoggable(Level.FINEST))
      {
        LOG.finest(row.toString());
      }
    }

    // Notification happens outside the lock. It may be called once per event, and each call leads
    // to a detachEvents pass.
    final BServerSession serverSession = getServerSession();
    if (serverSession != null)
      serverSession.newEvents(this);
  }


  // Alarm Queries /////////////////////////////////////////////////////////////

  public void completeInitialization(JSONWriter out)
  {
    // The initial cursor is closed before live registration. Events that arrived before
    // registration reach this handler only through the initial query.
    closeInitialAlarmConnection();
    recipient.registerAlarmHandler(this);

    // The client gets an empty JSON object as its acknowledgement.
    out.object().endObject();
  }

  public void queryMultiSourceSummary(final JSONWriter out, final Context cx) throws Exception
  {
    initialQueryMultiSourceSummaryCount++;

    if (LOG.isLoggable(Level.FINE))
    {
      LOG.fine("Starting multi source summary query");
    }

    final long t0 = Clock.ticks();

    boolean useFilter = filterSet.getPropertyCount() > 0;

    // only query initial alarms if they are not yet queried
    if (initialConnection == null || initialSources == null)
    {
      // open up cursor for all alarm sources
      initialConnection = service.getAlarmDb().getConnection(cx);
      initialSources = initialConnection.getOpenAlarmSources();
    }

    int count = 0;
    out.object().key("sources").object();

    boolean moreAlarms = false;

    Set<String> allAlarmClassNames = getAllAlarmClassesFromAlarmService();

    // The lock is held for the whole page, so accept and detachEvents cannot touch the maps while
    // they are being seeded.
    synchronized (alarmMonitor)
    {
      final AlarmSpaceConnection connection = initialConnection;
      while (initialSources.next())
      {
        initialQueryAlarmSourceIterationCount++;
        initialQueryTotalIterationCount++;

        // open up cursor for all alarms in a source
        final BOrdList source = initialSources.get().getSourceOrdList();

        try (final Cursor<BAlarmRecord> cursor = connection.getOpenAlarmsForSource(source))
        {
          BUuid lastAcceptedAlarmUuid = null;

          // counts of acked, unacked and ackPending alarms
          int[] states = new int[3];

          while (cursor.next())
          {
            initialQueryTotalIterationCount++;
            BAlarmRecord alarm = (BAlarmRecord) cursor.get();

            // A record that cannot be shown is skipped and the rest of the source is still
            // scanned.
            if (!BAlarmChannel.canShowAlarmRecord(alarm, alarmClasses, allAlarmClassNames))
              continue;

            if (useFilter && !filterAccept(alarm))
              continue;

            // Ordinal 0 is counted under acked, ordinal 2 under ackPending, and any other ordinal
            // under unacked, matching the keys written below.
            switch (alarm.getAckState().getOrdinal())
            {
              case 0:
              {
                states[0]++;
                break;
              }
              case 2:
              {
                states[2]++;
                break;
              }
              default:
              {
                states[1]++;
                break;
              }
            }

            ackStates.put(alarm.getUuid().hashCode(), alarm.getAckState());
            // This is overwritten for each accepted alarm, so the last accepted alarm in cursor
            // order sets the source's timestamp.
            mostRecentPerSource.put(source, alarm.getTimestamp().getMillis());
            lastAcceptedAlarmUuid = alarm.getUuid();
          }

          if (lastAcceptedAlarmUuid != null)
          {
            // The record is fetched again by uuid from the connection. If that returns null, the
            // source is left out of the output, although its ack states were already recorded.
            final BAlarmRecord lastAcceptedAlarm = connection.getRecord(lastAcceptedAlarmUuid);
            if (lastAcceptedAlarm != null)
            {
              out.key(source.toString()).object();
              out.key("record").value(BAlarmChannel.encodeAlarm(lastAcceptedAlarm, cx));
              out.key("open").value(true);

              out.key("acked").value(states[0]);
              out.key("unacked").value(states[1]);
              out.key("ackPending").value(states[2]);
              out.endObject();

              initialQueryAlarmEncodingCount++;
            }
          }

        }

        // Give up after n keys processed, signaling to the client we
        // have more work to do
        count++;
        // Every source consumed counts toward the limit, including sources whose alarms were all
        // filtered out. If the cursor ends exactly at the limit, moreAlarms is still true, and the
        // next call returns no sources with moreAlarms false.
        if (count >= alarmDownloadLimit)
        {
          moreAlarms = true;
          break;
        }
      }
    }

    out.endObject();
    out.key("moreAlarms").value(moreAlarms);
    out.endObject();

    // Clock.ticks differences are in milliseconds, which the log message and the spy page both
    // assume.
    lastInitialQueryTime = Clock.ticks() - t0;
    if (LOG.isLoggable(Level.FINE))
    {
      LOG.fine("Finished multi source summary query: " + lastInitialQueryTime + "ms");
    }

  }

  /**
   * The cursor is closed before its connection, and close errors are ignored. Both fields are
   * nulled so the next query opens a fresh connection.
   */
  private void closeInitialAlarmConnection()
  {
    if (initialSources != null)
    {
      try { initialSources.close(); } catch (Exception err) {}
      initialSources = null;
    }

    if (initialConnection != null)
    {
      try { initialConnection.close(); } catch (Exception err) {}
      initialConnection = null;
    }
  }

  public boolean isInitialAlarmConnectionOpen()
  {
    // True only between the first queryMultiSourceSummary call and completeInitialization or
    // stopped().
    return initialSources != null && initialConnection != null;
  }

  /**
   * Returns the latest open alarm for the source that may be shown and
   * passes the filter set.
   *
   * @param source  alarmSourceOrdList
   * @return        latest open BAlarmRecord, or null if there is none
   */
  public BAlarmRecord getLatestOpenAlarmForSource(BOrdList source) throws IOException
  {
    BAlarmRecord latestOpenAlarm = null;
    BUuid latestOpenAlarmUuid = null;
    boolean useFilter = filterSet.getPropertyCount() > 0;

    Set<String> allAlarmClassNames = getAllAlarmClassesFromAlarmService();

    // Fetch alarms with a context for this handler's user
    try (final AlarmSpaceConnection conn = service.getAlarmDb().getConnection(new BasicContext(user));
         final Cursor<BAlarmRecord> cursor = conn.getOpenAlarmsForSource(source))
    {
      boolean reversed = false;

      Cursor<BAlarmRecord> alarmCursor = cursor;
      // A reverse cursor yields the newest record first, so the loop can stop at the first match.
      // A forward cursor is scanned to its end, and the last match wins.
      if (cursor instanceof AbstractReverseCursor)
      {
        //iterate in reverse to avoid scanning for the last record
        alarmCursor = ((AbstractReverseCursor) cursor).getReverseCursor();
        reversed = true;
      }

      while (alarmCursor.next())
      {
        BAlarmRecord alarm = (BAlarmRecord) alarmCursor.get();

        // As in the initial query, a record that cannot be shown is skipped.
        if (!BAlarmChannel.canShowAlarmRecord(alarm, alarmClasses, allAlarmClassNames))
          continue;

        if (useFilter && !filterAccept(alarm))
          continue;

        latestOpenAlarmUuid = alarm.getUuid();

        //if we are first iterating in reverse, we just need the very
        //first alarm that matches our filter criteria.
        if (reversed)
          break;
      }

      if (latestOpenAlarmUuid != null)
        latestOpenAlarm = conn.getRecord(latestOpenAlarmUuid);
    }

    return latestOpenAlarm;
  }

  private boolean filterAccept(BAlarmRecord record)
  {
    try
    {
      // Any exception from the filter counts as a rejection, so a filter that throws hides every
      // record it fails on.
      return filterSet.accept(record);
    }
    catch (Exception err)
    {
      if (LOG.isLoggable(Level.FINEST))
      {
        LOG.log(Level.FINEST, "Alarm Console BQL filter accept error", err);
      }

      return false;
    }
  }

  public Map<BOrdList, Row> getNewAlarmBuffer()
  {
    // Callers get a read-only view, or an empty map before started() has run.
    return newAlarmBuffer == null ? Collections.emptyMap() : Collections.unmodifiableMap(newAlarmBuffer);
  }

  public Map<Integer, BAckState> getAckStates()
  {
    if (ackStates == null)
      return Collections.emptyMap();

    // The IntHashMap is copied into a boxed-key map, so the result is a snapshot that later events
    // will not change.
    Map<Integer, BAckState> states = new HashMap<>(ackStates.size());
    IntHashMap.Iterator it = ackStates.iterator();
    while (it.hasNext())
    {
      it.next();
      int key = it.key();
      states.put(key, (BAckState) ackStates.get(key));
    }
    return Collections.unmodifiableMap(states);
  }


  // Private Row Class /////////////////////////////////////////////////////////

  /**
   * An internal class for storing state equivalent to a row in the
   * alarm console's UI.
   */
  public static final class Row
  {
    /**
     * Counts in a Row are signed changes built up by accept since the last drain, so they can be
     * negative.
     */
    private BAlarmRecord record;

    //denotes if the latest alarm for the source is open
    private boolean open;
    private int acked = 0;
    private int unacked = 0;
    private int ackPending = 0;

    public BAlarmRecord getRecord() { return record; }
    public boolean isOpen() { return open; }
    public int getAcked() { return acked; }
    public int getUnacked() { return unacked; }
    public int getAckPending() { return ackPending; }

    @Override
    public String toString()
    {
      // Used only for FINEST logging in accept. A row without a record prints n/a for its record
      // fields.
      final StringBuilder out = new StringBuilder();
      out.append("Alarm row update ->\n");
      out.append("  uuid: ").append(record == null ? "n/a" : record.getUuid()).append(",\n");
      out.append("  source: ").append(record == null ? "n/a" : record.getSource()).append(",\n");
      out.append("  source state: ").append(record == null ? "n/a" : record.getSourceState().getTag()).append(",\n");
      out.append("  open: ").append(open).append(",\n");
      out.append("  acked: ").append(acked).append(",\n");
      out.append("  unacked: ").append(unacked).append(",\n");
      out.append("  ackPending: ").append(ackPending);

      return out.toString();
    }
  }


  // Spy //////////////////////////////////////////////////////////////////////

  @Override
  public void spy(SpyWriter out)
    throws Exception
  {
    // Each property lists the recipient's alarm class names stored under that key, joined by
    // commas.
    out.startProps("Alarm Classes Priorities");
    out.prop("Alarm Classes", toDebugAlarmClasses("default"));

    out.prop("Alarm Escalation 1", toDebugAlarmClasses("level1"));
    out.prop("Alarm Escalation 2", toDebugAlarmClasses("level2"));
    out.prop("Alarm Escalation 3", toDebugAlarmClasses("level3"));
    out.endProps();

    out.startProps("Alarm Console Information");
    // These sizes read the maps without taking alarmMonitor, and they fail if started() has not
    // run.
    out.prop("New alarm buffer size", newAlarmBuffer.size());
    out.prop("ackStates size", ackStates.size());
    out.prop("mostRecentPerSource size", mostRecentPerSource.size());

    out.prop("Initial last query time",
      BRelTime.toString(lastInitialQueryTime, BFacets.make("showMilliseconds", BBoolean.TRUE)));

    out.prop("Initial query multi source summary calls", initialQueryMultiSourceSummaryCount);
    out.prop("Initial query total iteration count", initialQueryTotalIterationCount);
    out.prop("Initial query alarm source iteration count", initialQueryAlarmSourceIterationCount);
    out.prop("Initial query alarm encoding count", initialQueryAlarmEncodingCount);
    out.prop("Alarm download limit", alarmDownloadLimit);
    out.endProps();
    super.spy(out);
  }

  private String toDebugAlarmClasses(String key)
  {
    // Looks up the alarm class names stored under the given key and joins them with commas, with
    // no spaces.
    return alarmClasses.get(key)
        .stream()
        .collect(Collectors.joining(","));
  }


  // Fields ////////////////////////////////////////////////////////////////////

  private Map<BOrdList, Row> newAlarmBuffer;
  /**
   * Previous ack state per alarm, keyed by uuid hashCode. It holds open alarms only, because
   * accept removes an entry when its alarm closes.
   */
  private IntHashMap ackStates;
  /**
   * Timestamp in milliseconds of the newest open record seen for each source. accept compares
   * against it to decide whether an open event replaces the row's record.
   */
  private HashMap<BOrdList, Long> mostRecentPerSource;
  /**
   * Guards newAlarmBuffer, ackStates and mostRecentPerSource across event delivery, detaching,
   * initial queries and stopping.
   */
  private final Object alarmMonitor = new Object();


  private Set<String> getAllAlarmClassesFromAlarmService()
  {
    // Built fresh on each call from the service's current alarm classes. The initial query builds
    // it once per page rather than once per record.
    return Arrays.stream(service.getAlarmClasses())
        .map(BComplex::getName)
        .collect(Collectors.toSet());
  }


  private BConsoleRecipient recipient;
  private BAlarmService service;
  private BUser user;
  private BFilterSet filterSet;

  //map of recipient alarm classes
  private Map<String, Set<String>> alarmClasses;
  /**
   * Caps both the sources consumed per initial-query page and the rows drained per detachEvents
   * call.
   */
  private final int alarmDownloadLimit;

  // initial connection and cursor to query alarm records from alarm database;
  // closed when initialization completes or the handler is stopped
  private AlarmSpaceConnection initialConnection;
  private Cursor<BAlarmSource> initialSources;
  private long lastInitialQueryTime = 0;
  private long initialQueryTotalIterationCount = 0;
  private long initialQueryAlarmSourceIterationCount = 0;
  private long initialQueryAlarmEncodingCount = 0;
  private long initialQueryMultiSourceSummaryCount = 0;

  /**
   * Most messages are logged at FINEST and guarded by isLoggable, so string building costs nothing
   * unless that level is on.
   */
  private static final Logger LOG = Logger.getLogger("box.alarmConsoleSummarySessionHandler");

  //ALARM DOWNLOAD LIMIT:
  //The alarmDownloadLimit is controlled by a system property and defaults to 100.
  //If the session has more data to download, it will set the
  //moreAlarms attribute to true. Otherwise, it will set the moreAlarms attribute
  //to false and will be done with the initial alarm download request.
  private static int ALARM_DOWNLOAD_LIMIT =
    AccessController.doPrivileged((PrivilegedAction<Integer>)() -> Integer.getInteger("box.alarmconsole.alarmlimit", 100));
}
