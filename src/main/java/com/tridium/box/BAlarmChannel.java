/*
 * Serves the "alarm" box channel. service matches a request key to a handler, and each handler
 * uses the station's alarm service and database to read or change alarm records and writes a JSON
 * reply to the BoxWriter. Database queries build a BQL select from an optional filter set and time
 * range, then count, sort, page and BSON-encode the records. Ack, note and force-clear actions all
 * go through process, which finds alarms by uuid list or by source ords, checks operatorWrite on
 * each alarm's class, runs the action and replies with the classes that were refused.
 * Single-source summaries show a source's open alarms, filtered by the classes a console recipient
 * subscribes to at each escalation level.
 */
package com.tridium.box;

import com.tridium.alarm.BConsoleRecipient;
import com.tridium.box.json.BoxString;
import com.tridium.box.json.BoxWriter;
import com.tridium.box.json.BsonDecoderPlugin;
import com.tridium.box.json.BsonEncoderPlugin;
import com.tridium.bql.filter.BAbsTimeFilter;
import com.tridium.bql.filter.BFilterEntry;
import com.tridium.bql.filter.BFilterSet;
import com.tridium.bql.util.BDynamicTimeRange;
import com.tridium.json.JSONArray;
import com.tridium.json.JSONObject;
import com.tridium.json.JSONWriter;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.baja.alarm.AlarmDbConnection;
import javax.baja.alarm.AlarmException;
import javax.baja.alarm.AlarmSpaceConnection;
import javax.baja.alarm.BAckState;
import javax.baja.alarm.BAlarmClass;
import javax.baja.alarm.BAlarmDatabase;
import javax.baja.alarm.BAlarmRecipient;
import javax.baja.alarm.BAlarmRecord;
import javax.baja.alarm.BAlarmService;
import javax.baja.alarm.BSourceState;
import javax.baja.bql.BqlQuery;
import javax.baja.collection.AbstractReverseCursor;
import javax.baja.naming.BLocalHost;
import javax.baja.naming.BOrd;
import javax.baja.naming.BOrdList;
import javax.baja.nre.annotations.NiagaraSlots;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.nre.util.Array;
import javax.baja.nre.util.SortUtil;
import javax.baja.security.BIProtected;
import javax.baja.security.BPermissions;
import javax.baja.security.PermissionException;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComplex;
import javax.baja.sys.BFacets;
import javax.baja.sys.BObject;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Cursor;
import javax.baja.sys.IterableCursor;
import javax.baja.sys.Property;
import javax.baja.sys.ServiceNotFoundException;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.user.BUser;
import javax.baja.util.BUuid;

/**
 * The AlarmChannel provides functionality for accessing Alarm data and service points.
 *
 */
@NiagaraType
@NiagaraSlots
public final class BAlarmChannel
  extends BBoxChannel
{

////////////////////////////////////////////////////////////////    
// BBoxChannel
////////////////////////////////////////////////////////////////

  /**
   * Return the channel name for this channel.  This can be any valid JavaScript
   * identifier.
   *
   * @return the channel name
   */
  @Override
  public String getChannelName()
  {
    return "alarm";
  }

  /**
   * Override to implement service callbacks.
   * Receives a service call key, body (or null), and write with (or null).
   * If body is provided, implementations must read it within the method.
   * If writer is provided, implementations must write it within the method.
   *
   * @return false if this channel doesn't handle the request.
   */
  @Override
  public boolean service(String key, Object body, BoxWriter out, BoxOp op)
    throws Exception
  {
    // Each handler casts body to the type it expects, so a body of the wrong type throws
    // ClassCastException instead of returning false. clearOldRecords calls body.toString(), so a
    // null body throws NullPointerException. Only an unknown key reaches the final return false,
    // which tells the caller that this channel did not handle the request.
    switch (key)
    {
      case "getRecordCount":
        getRecordCount((JSONObject) body, out, op);
        return true;
      case "clearAllRecords":
        clearAllRecords(out, op);
        return true;
      case "clearOldRecords":
        clearOldRecords(body.toString(), out, op);
        return true;
      case "clearRecords":
        clearRecords((JSONArray) body, out, op);
        return true;
      case "queryAlarmDatabase":
        queryAlarmDatabase((JSONObject) body, out, op);
        return true;
      case "addNote":
        addNote((JSONObject) body, out, op);
        return true;
      case "getDisplayNamesMap":
        getDisplayNamesMap(out, op);
        return true;
      case "getPermissionsMap":
        getPermissionsMap((JSONObject) body, out, op);
        return true;
      case "getAlarmFields":
        getAlarmFields(out);
        return true;
      case "ackAlarms":
        ackAlarms((JSONObject) body, out, op);
        return true;
      case "addNoteToAlarms":
        addNoteToAlarms((JSONObject) body, out, op);
        return true;
      case "forceClear":
        forceClear((JSONObject) body, out, op);
        return true;
      case "getSingleSourceSummary":
        getSingleSourceSummary((JSONObject) body, out, op);
        return true;
      case "getNotes":
        getNotes((JSONObject) body, out, op);
        return true;
    }

    return false;
  }

  /**
   * Counts every row of the same BQL query doQuery builds, in ascending timestamp order. The
   * filter set is applied only through its predicate in the query, with no second in-memory accept
   * pass as in doQuery, and the reply is a single number.
   */
  private void getRecordCount(JSONObject obj, BoxWriter out, BoxOp op)
    throws Exception
  {
    BDynamicTimeRange timeRange = getTimeRange(obj);
    BFilterSet filterSet = getFilterSet(obj);

    BqlQuery query = buildQuery(timeRange, filterSet, false, "timestamp");
    try (AlarmDbConnection conn = getAlarmDatabase().getDbConnection(op);
         IterableCursor<BAlarmRecord> cursor = (IterableCursor<BAlarmRecord>) conn.doBqlQuery(query))
    {
      out.value(cursor.stream().count());
    }
    catch (Exception ex)
    {
      // try-with-resources has already closed the cursor and connection when this runs; the
      // exception is printed and rethrown so the caller still sees the failure.
      ex.printStackTrace();
      throw ex;
    }
  }

  /**
   * Clear all records from the Alarm DB.
   */
  private void clearAllRecords(BoxWriter out, BoxOp op)
    throws Exception
  {
    // The connection closes before the reply, so true is written only if clearAllRecords returned
    // without throwing.
    try (AlarmDbConnection conn = getAlarmDatabase().getDbConnection(op))
    {
      conn.clearAllRecords(op);
    }
    out.value(true);
  }

  /**
   * Clears the records from database older than the given time.
   *
   * @param encodedTime the encoded {@link BAbsTime} to clear records up till.
   */
  public void clearOldRecords(String encodedTime, BoxWriter out, BoxOp op)
    throws Exception
  {
    try (AlarmDbConnection conn = getAlarmDatabase().getDbConnection(op))
    {
      // decodeFromString on the DEFAULT instance parses the string into a new BAbsTime; a
      // malformed string throws before anything is cleared and no reply is written.
      conn.clearOldRecords((BAbsTime) BAbsTime.DEFAULT.decodeFromString(encodedTime), op);
    }
    out.value(true);
  }

  /**
   * Each array entry is a uuid string, decoded and cleared in turn on one connection. A bad entry
   * in the middle throws after the earlier records are already cleared, and no reply is written.
   */
  private void clearRecords(JSONArray encodedUuids, BoxWriter out, BoxOp op)
    throws Exception
  {
    try (AlarmDbConnection conn = getAlarmDatabase().getDbConnection(op))
    {
      for (int i = 0; i < encodedUuids.length(); i++)
      {
        BUuid uuid = (BUuid) BUuid.DEFAULT.decodeFromString(encodedUuids.getString(i));
        conn.clearRecord(uuid, op);
      }
    }
    out.value(true);
  }

  private void queryAlarmDatabase(JSONObject object, BoxWriter out, BoxOp op)
    throws Exception
  {
    // Keys are l (limit), o (offset), d (descending) and c (sort column). A missing or null limit
    // or offset becomes -1, which doQuery replaces with MAX_LIMIT and 0.
    int limit = object.isNull("l") ? -1 : object.getInt("l");
    int offset = object.isNull("o") ? -1 : object.getInt("o");
    boolean descending = !object.isNull("d") && object.getBoolean("d");
    String columnName = object.isNull("c") ? "timestamp" : object.getString("c");

    // If decoding the time range or filter set, or the query itself, throws, the query runs again
    // with the default range, no filter and default paging. The client then gets up to MAX_LIMIT
    // unfiltered records, still sorted by the requested column.
    try
    {
      BDynamicTimeRange timeRange = getTimeRange(object);
      BFilterSet filterSet = getFilterSet(object);
      doQuery(timeRange, limit, offset, filterSet, descending, columnName, out, op);
    }
    catch (Exception ex)
    {
      doQuery(BDynamicTimeRange.DEFAULT, -1, -1, null, descending, columnName, out, op);
    }
  }

  /**
   * Reads obj.t.$val. A missing t object, an empty string or the literal "timeRange" yields
   * DEFAULT, which buildQuery turns into no time predicate. Any other string is decoded, and a
   * malformed one throws, which queryAlarmDatabase catches.
   */
  private static BDynamicTimeRange getTimeRange(JSONObject obj)
    throws Exception
  {
    BDynamicTimeRange defaultTimeRange = BDynamicTimeRange.DEFAULT;
    String encoding = null;

    JSONObject timeRangeObj = obj.optJSONObject(TIME_RANGE_OBJECT_KEY);
    if (timeRangeObj != null)
    {
      encoding = timeRangeObj.optString(TIME_RANGE_KEY);
    }

    return encoding == null || encoding.isEmpty() || encoding.equals("timeRange") ? defaultTimeRange : (BDynamicTimeRange) defaultTimeRange.decodeFromString(encoding);
  }

  /**
   * Retrieve the {@link BFilterSet} associated with the {@link JSONObject}.
   *
   * @param obj {@link JSONObject} containing the encoded filters.
   * @return the {@link BFilterSet} that was stored in the object or null if no {@link BFilterSet} was found.
   */
  private static BFilterSet getFilterSet(JSONObject obj)
  {
    // Decode failures are printed and return null, so the request is handled as unfiltered rather
    // than rejected.
    JSONObject filterSetObj = obj.optJSONObject(FILTER_SET_KEY);
    try
    {
      return filterSetObj == null ? null : (BFilterSet) BsonDecoderPlugin.unmarshal(filterSetObj);
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
      return null;
    }
  }

  /**
   * Uses one of two strategies. When sorting by timestamp, the database orders the rows, and a
   * second identical query on its own connection counts the matches so the page can be cut from
   * the stream. For any other column, every filtered record is counted, copied and sorted in
   * memory. In both cases count is the total number of filtered matches, not the page size.
   */
  private void doQuery(BDynamicTimeRange timeRange, int limit, long offset, BFilterSet filterSet, boolean descending, String sortColumnName, BoxWriter out, BoxOp op)
    throws Exception
  {
    // An IOException while encoding one record is printed and turned into null, so that record
    // becomes a null entry in the results array instead of aborting the page.
    Function<BAlarmRecord, BoxString> encodeToBson = alarm -> {
      try
      {
        return encodeAlarm(alarm, op);
      }
      catch (IOException err)
      {
        err.printStackTrace();
        return null;
      }
    };
    BqlQuery query = buildQuery(timeRange, filterSet, descending, sortColumnName);
    try (AlarmDbConnection conn = getAlarmDatabase().getDbConnection(op);
         IterableCursor<BAlarmRecord> cursor = (IterableCursor<BAlarmRecord>) conn.doBqlQuery(query))
    {
      // Only -1 means "absent". Any other negative value reaches Stream.skip or Stream.limit,
      // which throw IllegalArgumentException for negative arguments.
      limit = limit == -1 ? MAX_LIMIT : limit;
      offset = offset == -1 ? 0 : offset;
      boolean isTimestampCol = sortColumnName.equals("timestamp");
      AtomicLong count = new AtomicLong(0);

      // When sorting by timestamp, count the results with a second query.
      if (isTimestampCol)
      {
        try (AlarmDbConnection sizeConn = getAlarmDatabase().getDbConnection(op);
             IterableCursor<BAlarmRecord> sizeCursor = (IterableCursor<BAlarmRecord>) sizeConn.doBqlQuery(query))
        {
          // Apply the filterset again to the counting stream.
          Stream<BAlarmRecord> sizeStream = sizeCursor.stream();
          // The filter set's accept runs in memory as well as its predicate in the BQL, so entries
          // that the predicate cannot express are still applied.
          sizeStream = filterSet != null ? sizeStream.filter(filterSet::accept) : sizeStream;
          count.set(sizeStream.count());

          // For a descending timestamp sort, the page is taken counting back from the end and
          // reversed afterwards. For example, with count 50, offset 0 and limit 20, the offset
          // becomes 30, so stream items 30 to 49 are taken and then reversed.
          offset = descending ? count.get() - offset - (long) limit : offset;
          // Required for if the offset + limit is greater than the size of results
          offset = offset < 0 ? 0 : offset;
        }
      }

      Stream<BAlarmRecord> stream = cursor.stream();
      stream = filterSet != null ? stream.filter(filterSet::accept) : stream;

      // Not sorting by timestamp: count and sort the stream locally.
      if (!isTimestampCol)
      {
        // count is incremented here because sorted consumes the whole filtered stream before skip
        // and limit apply. Every record is copied before sorting, whereas the timestamp path
        // copies only the records that reach the page.
        stream = stream.map(alarm -> {
          count.getAndIncrement();
          return (BAlarmRecord) alarm.newCopy();
        }).sorted(getComparator(sortColumnName, descending));
      }

      // skip and limit apply after any local sort, and encoding happens only for the records on
      // the page.
      BoxString[] alarms = stream.skip(offset)
        .limit(limit)
        .map(alarm -> encodeToBson.apply(isTimestampCol ? (BAlarmRecord) alarm.newCopy() : alarm))
        .toArray(BoxString[]::new);

      // Reverse so we have most recent records on top.
      alarms = isTimestampCol && descending ? (BoxString[]) new Array<>(alarms).reverse().trim() : alarms;

      // The reply is {c: total matches, r: [encoded records]}, using the COUNT_KEY and RESULTS_KEY
      // names.
      JSONArray array = new JSONArray(alarms);
      out.object()
        .key(COUNT_KEY).value(count.get())
        .key(RESULTS_KEY).value(array)
        .endObject();
    }
  }

  /**
   * Looks up the sort value first as a record property, then as an alarmData facet when the record
   * has no such property. For an ord list it uses the first ord. A value that is missing or not
   * Comparable falls back to the record's timestamp.
   */
  private Comparator<BAlarmRecord> getComparator(String sortColumnName, boolean sortDescending)
  {
    Comparator<BAlarmRecord> comparator = Comparator.comparing(alarm -> {
      BObject value = alarm.get(sortColumnName);
      if (value == null)
      {
        // Not all data is on the actual alarm record. Pull elements from the alarmData facet.
        value = alarm.getAlarmData().get(sortColumnName);
      }
      else if (value instanceof BOrdList)
      {
        value = ((BOrdList) value).get(0);
      }
      // At the end of the day, we must force cast back to the comparable type.
      return value instanceof Comparable ? (Comparable) value : (Comparable) alarm.getTimestamp();
    });
    // comparator.reversed() gives the descending order with the same key extraction.
    return sortDescending ? comparator.reversed() : comparator;
  }

  /**
   * Builds the query text. For example, a filter predicate P and a non-default time range T give
   * "select * where P and T order by timestamp asc". A column that is not a BAlarmRecord property,
   * such as an alarmData key, falls back to ordering by timestamp, and that is why doQuery sorts
   * such columns in memory.
   */
  private static BqlQuery buildQuery(BDynamicTimeRange timeRange, BFilterSet filterSet, boolean descending, String columnName)
  {

    StringBuilder query = new StringBuilder("select *");
    StringBuilder predicate = new StringBuilder(64);

    if (filterSet != null)
    {
      String filterQual = filterSet.getPredicate();
      if (filterQual != null && filterQual.length() > 0)
      {
        if (predicate.length() != 0)
        {
          predicate.append(" and ");
        }
        predicate.append(filterQual);
      }
    }

    // A null or DEFAULT range adds no predicate. Any other range becomes an absolute-time
    // predicate on the record's timestamp property.
    if (timeRange != null && !timeRange.equals(BDynamicTimeRange.DEFAULT))
    {
      BAbsTimeFilter timeFilter = new BAbsTimeFilter();
      timeFilter.initFromDynamicTimeRange(timeRange);
      String timeRangePredicate = timeFilter.getPredicate(BAlarmRecord.timestamp.getName());
      if (predicate.length() != 0)
      {
        predicate.append(" and ");
      }
      predicate.append(timeRangePredicate);
    }

    if (predicate.length() != 0)
    {
      query.append(" where ").append(predicate.toString());
    }

    // A fresh BAlarmRecord is used only to check whether columnName names a record property.
    String orderColumn = columnName != null && new BAlarmRecord().getProperty(columnName) != null ?
      columnName : BAlarmRecord.timestamp.getName();
    query.append(" order by ").append(orderColumn).append(descending ? " desc" : " asc");
    return BqlQuery.make(query.toString());
  }

  /**
   * The alarm key holds a BSON-encoded record. If it decodes to a complex value, the stored record
   * with the same uuid is used. If there is no such record, a new one is built from copies of the
   * decoded value's dynamic properties. The reply is true even when the alarm key is null or
   * decodes to something that is not a complex value and nothing is stored.
   */
  private void addNote(JSONObject obj, BoxWriter out, BoxOp op)
    throws Exception
  {
    if (!obj.isNull(ALARM_KEY))
    {

      BValue value = BsonDecoderPlugin.unmarshal(obj.getString(ALARM_KEY));
      if (value instanceof BComplex)
      {

        try (AlarmDbConnection conn = getAlarmDatabase().getDbConnection(op))
        {
          BAlarmRecord record = null;
          BComplex decodedAlarm = value.asComplex();
          BUuid uuid = (BUuid) decodedAlarm.get("uuid");

          if (uuid != null)
          {
            record = conn.getRecord(uuid);
          }

          // Records not already on database, so create a new record from the decoded alarm
          if (record == null)
          {
            BAlarmRecord template = new BAlarmRecord();
            Arrays.stream(decodedAlarm.getDynamicPropertiesArray())
              .forEach(prop -> template.set(prop.getName(), decodedAlarm.get(prop).newCopy()));

            record = template;
          }

          String note = !obj.isNull(NOTE_KEY) ? obj.getString(NOTE_KEY) : "";

          BFacets alarmData = record.getAlarmData();
          // The note is appended straight after the existing notes, with no header or separator.
          // addNoteToAlarms instead prepends a block stamped with the time and user.
          BString updatedNotes = BString.make(alarmData.gets("notes", "") + note);
          record.setAlarmData(BFacets.make(alarmData, "notes", updatedNotes));

          conn.update(record);
        }
      }
    }
    out.value(true);
  }

  /**
   * Writes an object that maps each alarm class's slot name to its display name. For duplicate
   * names the first is kept and later ones are logged. endObject sits outside the try, so a
   * missing alarm service still yields a well-formed empty object.
   */
  private void getDisplayNamesMap(BoxWriter out, BoxOp op)
  {
    out.object();
    try
    {
      BAlarmService alarmService = getAlarmService();
      Set<String> keys = new HashSet<>();
      for (BAlarmClass alarmClass : alarmService.getAlarmClasses())
      {
        String name = alarmClass.getPropertyInParent().getName();
        if (keys.add(name))
        {
          out.key(name).value(alarmService.getAlarmClassDisplayName(name, op));
        }
        else
        {
          BAlarmService.logger.warning("Duplicate Alarm Classes with name '" + name + "'");
        }
      }
    }
    catch (ServiceNotFoundException notFound)
    {
      BAlarmService.logger.severe("Cannot generate Alarm Class display name map - no Alarm Service found");
    }

    out.endObject();
  }

  /**
   * The body is a BSON-encoded string of comma-separated class names, and each name maps to the
   * encoded permissions of that class. For example, "a,b" where only a exists gives {a:
   * permissions of a, b: permissions of the default class}. Names are not trimmed, so "a, b" looks
   * up " b". A null body yields {}.
   */
  private void getPermissionsMap(JSONObject obj, BoxWriter out, BoxOp op)
    throws Exception
  {
    out.object();
    if (obj != null)
    {
      try
      {
        BAlarmService alarmService = getAlarmService();
        String defaultPermissions = alarmService.getDefaultAlarmClass().getPermissions(op).encodeToString();
        Map<String, String> alarmClassMap = getAlarmClassMap(alarmService, op);

        String[] alarmClassNames = ((BString) BsonDecoderPlugin.unmarshal(obj)).getString().split(",");
        for (String alarmClassName : alarmClassNames)
        {
          String permissions = alarmClassMap.get(alarmClassName);
          if (permissions == null)
          {
            out.key(alarmClassName).value(defaultPermissions);
          }
          else
          {
            out.key(alarmClassName).value(permissions);
          }
        }
      }
      catch (ServiceNotFoundException notFound)
      {
        BAlarmService.logger.severe("Cannot generate Alarm Class permissions map - no Alarm Service found");
      }
    }
    out.endObject();
  }

  /**
   * Maps each class name to its encoded permissions for this context; when names repeat, the first
   * class found wins and later ones are logged.
   */
  private Map<String, String> getAlarmClassMap(BAlarmService alarmService, BoxOp op)
  {
    HashMap<String, String> map = new HashMap<>();
    for (BAlarmClass alarmClass : alarmService.getAlarmClasses())
    {
      String name = alarmClass.getPropertyInParent().getName();
      if (map.get(name) == null)
      {
        map.put(name, alarmClass.getPermissions(op).encodeToString());
      }
      else
      {
        BAlarmService.logger.warning("Duplicate Alarm Classes with name '" + name + "' found when retrieving permissions map");
      }
    }
    return map;
  }

  /**
   * Writes a flat JSON array of the names BAlarmRecord reports as alarm data fields.
   */
  public void getAlarmFields(BoxWriter out)
  {
    out.array();
    for (String field : BAlarmRecord.getAlarmDataFields())
    {
      out.value(field);
    }
    out.endArray();
  }

  ////////////////////////////////////////////////////////////////
  // Alarm Actions -
  ////////////////////////////////////////////////////////////////

  /**
   * Acknowledge one or more alarms. Alarms can be provided as a list of source ords,
   * or a list of uuids which define the alarms that should be acked.
   */
  public void ackAlarms(final JSONObject clientParams, BoxWriter out, Context cx)
    throws Exception
  {
    // The reply is the array process writes: display names of alarm classes the user lacked
    // operatorWrite on.
    process(BAlarmChannel::ack, clientParams, out, cx);
  }

  /**
   * Only unacknowledged alarms are touched, so notes sent with an ack of an already-acknowledged
   * alarm are dropped. The note is added first with UPDATE_RECORD_KEY set to false, so
   * addNoteToAlarms only changes the record, and the conn.update below stores the note together
   * with the ack fields.
   */
  private static void ack(Map<String, Object> params, AlarmSpaceConnection conn)
  {
    BAlarmService alarmService = getAlarmService();
    final BAlarmRecord alarm = (BAlarmRecord) params.get(ALARM_RECORD_KEY);
    final Context cx = (Context) params.get(CONTEXT_KEY);
    final String username = cx.getUser().getUsername();

    if (!alarm.isAcknowledged())
    {
      // if notes are provided, append them
      if (params.containsKey(NOTE_KEY))
      {
        // set to false so we don't trigger multiple routes of the record when we modify both user and lastUpdate
        params.put(UPDATE_RECORD_KEY, false);
        addNoteToAlarms(params, conn);
      }

      alarm.setUser(username);
      alarm.setAckTime(BAbsTime.now());
      alarm.setAckState(BAckState.ackPending);
      alarm.setLastUpdate(BAbsTime.now());

      try
      {
        conn.update(alarm);
      }
      catch (IOException | AlarmException err)
      {
        // BiConsumer cannot throw checked exceptions, so they are wrapped. process catches only
        // PermissionException, so this aborts the remaining alarms and no reply is written.
        throw new RuntimeException(err);
      }
      alarmService.ackAlarm(alarm);
    }
  }

  public void addNoteToAlarms(final JSONObject clientParams, BoxWriter out, Context cx)
    throws Exception
  {
    process(BAlarmChannel::addNoteToAlarms, clientParams, out, cx);
  }

  /**
   * An empty or absent note does nothing. Otherwise a header block is prepended: for the note
   * "check pump" and old notes "old", the result is "## <now> - <user> ##\ncheck pump\n\nold".
   * When updating, which is the default, the record goes to routeAlarm and a copy to
   * doRouteToSource, and conn.update is not called here.
   */
  private static void addNoteToAlarms(Map<String, Object> params, AlarmSpaceConnection conn)
  {
    BAlarmService alarmService = getAlarmService();
    final BAlarmRecord alarm = (BAlarmRecord) params.get(ALARM_RECORD_KEY);
    final Context cx = (Context) params.get(CONTEXT_KEY);
    final String username = cx.getUser().getUsername();
    String note = params.getOrDefault(NOTE_KEY, "").toString();

    if (!note.isEmpty())
    {
      note = "## " + BAbsTime.now() + " - " + username + " ##\n" + note + "\n\n";

      BFacets alarmData = alarm.getAlarmData();
      String oldNotes = alarmData.gets("notes", "");
      BString updatedNotes = BString.make(note + oldNotes);
      alarm.setAlarmData(BFacets.make(alarmData, "notes", updatedNotes));

      // If not supplied, default to updating the record
      boolean update = (Boolean) params.getOrDefault(UPDATE_RECORD_KEY, true);

      if (update)
      {
        try
        {
          alarm.setLastUpdate(BAbsTime.now());
          alarmService.routeAlarm(alarm);
          alarmService.doRouteToSource((BAlarmRecord) alarm.newCopy());
        }
        catch (Exception err)
        {
          throw new RuntimeException(err);
        }
      }
    }
  }

  public void forceClear(final JSONObject clientParams, BoxWriter out, Context cx)
    throws Exception
  {
    process(BAlarmChannel::forceClear, clientParams, out, cx);
  }

  /**
   * Sets the record to normal and acked whatever its current state, and records the clearing user
   * in the forceCleared facet. Ack and normal times are filled with now only when still NULL, so
   * existing times are kept, while lastUpdate is always now. Routing, routing a copy to the source
   * and auditing run in that order.
   */
  private static void forceClear(Map<String, Object> params, AlarmSpaceConnection conn)
  {
    BAlarmService alarmService = getAlarmService();
    final BAlarmRecord alarm = (BAlarmRecord) params.get(ALARM_RECORD_KEY);
    final Context cx = (Context) params.get(CONTEXT_KEY);
    final String username = cx.getUser().getUsername();

    alarm.setSourceState(BSourceState.normal);
    alarm.setAckState(BAckState.acked);
    alarm.addAlarmFacet("forceCleared", BString.make(username));

    BAbsTime now = BAbsTime.now();

    if (alarm.getAckTime().equals(BAbsTime.NULL))
    {
      alarm.setAckTime(now);
    }

    if (alarm.getNormalTime().equals(BAbsTime.NULL))
    {
      alarm.setNormalTime(now);
    }

    alarm.setLastUpdate(now);

    try
    {
      alarmService.routeAlarm(alarm);
      alarmService.doRouteToSource((BAlarmRecord) alarm.newCopy());
      alarmService.doAuditForceClear(alarm, cx);
    }
    catch (RuntimeException err)
    {
      // Rethrow and do not wrap Permissions Exception
      throw err;
    }
    catch (Exception err)
    {
      throw new RuntimeException(err);
    }
  }

  /**
   * Resolves the console recipient from ord and requires operatorRead on it before anything else.
   * offset and limit are required, because getInt throws when they are missing. column defaults to
   * timestamp and sortDesc defaults to true, and source is an encoded BOrdList.
   */
  public void getSingleSourceSummary(final JSONObject clientParams, BoxWriter out, BoxOp op)
    throws Exception
  {
    BAlarmRecipient recipient = decodeConsoleRecipient(clientParams, op);
    BUser user = op.getUser();
    user.check((BIProtected) recipient, BPermissions.operatorRead);

    BFilterSet filterSet = decodeFilterSet(clientParams, op);

    int offset = clientParams.getInt("offset");
    int limit = clientParams.getInt("limit");
    String column = clientParams.has("column") ? clientParams.getString("column") : "timestamp";
    boolean sortDesc = !clientParams.has("sortDesc") || clientParams.getBoolean("sortDesc");
    BOrdList source = BOrdList.make(clientParams.getString("source"));

    BAlarmService service = getAlarmService();
    Map<String, Set<String>> alarmClasses = getAllSubscribedAlarmClasses(recipient, service, user);
    getSingleSourceSummary(out, op, service, source, alarmClasses, offset, limit, filterSet, column, sortDesc);
  }

  /**
   * Writes {records, alarmCount, pageCount} for one source's open alarms, keeping only records
   * that canShowAlarmRecord allows and that pass the filter set. The cursor order is kept unsorted
   * only for a descending timestamp sort on a reversed cursor; every other case is sorted here.
   */
  @SuppressWarnings("Convert2MethodRef")
  public void getSingleSourceSummary(JSONWriter out, Context cx, BAlarmService service, BOrdList source, Map<String, Set<String>> alarmClasses, int offset, int limit, BFilterSet filterSet, String column, boolean sortDesc)
    throws IOException
  {
    int end = offset + limit;
    AtomicLong alarmCount = new AtomicLong();
    // decodeFilterSet always returns a set, and one with no entries disables filtering, so accept
    // is skipped.
    boolean filterActive = filterSet.getPropertyCount() > 0;

    // Output
    out.object().key("records").array();

    // The names of all configured classes let canShowAlarmRecord send records of unknown classes
    // to a defaultAlarmClass subscription.
    Set<String> allAlarmClassNames = Arrays.stream(service.getAlarmClasses())
      .map(BComplex::getName)
      .collect(Collectors.toSet());

    try (AlarmSpaceConnection conn = service.getAlarmDb().getConnection(cx);
         Cursor<BAlarmRecord> alarmCursor = conn.getOpenAlarmsForSource(source))
    {
      boolean reversed = false;
      Cursor<BAlarmRecord> cursor = alarmCursor;
      if (alarmCursor instanceof AbstractReverseCursor)
      {
        cursor = ((AbstractReverseCursor) alarmCursor).getReverseCursor();
        reversed = true;
      }

      Stream<BAlarmRecord> stream = cursor instanceof IterableCursor ? ((IterableCursor<BAlarmRecord>) cursor).stream() : IterableCursor.stream(cursor);
      stream = stream.filter(alarm -> canShowAlarmRecord(alarm, alarmClasses, allAlarmClassNames))
        .filter(alarm -> !filterActive || filterSet.accept(alarm))
        .map(alarm -> (BAlarmRecord) alarm.newCopy(true));

      // Sort alarms
      if (!sortDesc || !"timestamp".equals(column) || !reversed)
      {
        // A column of the form alarmData.X sorts by facet X. Any other column sorts by the record
        // property of that name, and an unknown name leaves prop null, so both compared values are
        // null.
        boolean alarmDataColumn = column.startsWith("alarmData.");
        Property prop = alarmDataColumn ? null : (Property) new BAlarmRecord().getProperty(column);
        String alarmDataKey = alarmDataColumn ? column.substring("alarmData.".length(), column.length()) : "";

        Comparator<BAlarmRecord> comparator = (alarm1, alarm2) -> {
          BObject val1;
          BObject val2;
          if (alarmDataKey.isEmpty())
          {
            val1 = prop != null ? alarm1.get(prop) : null;
            val2 = prop != null ? alarm2.get(prop) : null;
          }
          else
          {
            val1 = alarm1.getAlarmData().get(alarmDataKey);
            val2 = alarm2.getAlarmData().get(alarmDataKey);
          }
          return SortUtil.compare(val1, val2);
        };

        if (sortDesc)
        {
          comparator = comparator.reversed();
        }

        stream = stream.sorted(comparator);
      }

      // Every record is counted, but only those at positions from offset up to offset + limit are
      // written. For example, offset 20 and limit 10 write records 20 to 29. IOException is
      // wrapped because the lambda cannot throw it.
      stream.forEach(alarm -> {
          boolean inPage = alarmCount.get() >= offset && alarmCount.get() < end;
          if (inPage)
          {
            try
            {
              out.value(encodeAlarm(alarm, cx));
            }
            catch (IOException err)
            {
              throw new RuntimeException(err);
            }
          }
          alarmCount.incrementAndGet();
        });
    }

    out.endArray();
    out.key("alarmCount").value(alarmCount);
    // Computes ceil(total / limit); for example, 25 alarms with limit 10 give 3 pages.
    out.key("pageCount").value((int) Math.ceil(alarmCount.doubleValue() / limit));
    out.endObject();
  }

  /**
   * Replies {notes: ...} with the record's notes facet, or "" when the facet is absent.
   */
  private void getNotes(JSONObject params, BoxWriter out, Context cx)
    throws IOException
  {
    BAlarmRecord record;
    try (AlarmSpaceConnection conn = getAlarmSpaceConnection(cx))
    {
      record = (BAlarmRecord) conn.getRecord((BUuid) BUuid.DEFAULT.decodeFromString(params.getString("uuid")));
    }

    out.object();
    out.key("notes");
    out.value(record.getAlarmData().gets("notes", ""));
    out.endObject();
  }

  /**
   * Resolves ord against the local host. The cast throws ClassCastException if the ord points to
   * something that is not a console recipient.
   */
  public static BConsoleRecipient decodeConsoleRecipient(final JSONObject params, Context cx)
  {
    final BOrd ord = BOrd.make(params.getString("ord"));
    return (BConsoleRecipient) ord.resolve(BLocalHost.INSTANCE, cx).get();
  }

  /**
   * Uses the keys filterSet and timeRange, unlike getFilterSet's f and t. A non-default time range
   * is added to the set as a "timestamp" entry instead of becoming a BQL predicate, and with no
   * filterSet key a new empty set is used.
   */
  public static BFilterSet decodeFilterSet(JSONObject params, Context cx)
    throws Exception
  {
    BFilterSet filterSet = params.has("filterSet") ? (BFilterSet) BsonDecoderPlugin.unmarshal(params.getJSONObject("filterSet")) : new BFilterSet();
    BDynamicTimeRange timeRange = params.has("timeRange") ? (BDynamicTimeRange) BsonDecoderPlugin.unmarshal(params.getJSONObject("timeRange")) : BDynamicTimeRange.DEFAULT;
    // Add the time range as a filter entry
    if (!timeRange.equals(BDynamicTimeRange.DEFAULT))
    {
      BAbsTimeFilter timeFilter = new BAbsTimeFilter();
      timeFilter.initFromDynamicTimeRange(timeRange);

      BFilterEntry filterEntry = new BFilterEntry(true, "timestamp", timeFilter);

      filterSet.add("timestamp", filterEntry);
    }

    // Fix AbsTimeFilters
    for (BFilterEntry entry : filterSet.getChildren(BFilterEntry.class))
    {
      if (!entry.getName().equals("timestamp"))
      {
        BValue filter = entry.getFilter();
        if (filter instanceof BAbsTimeFilter)
        {
          BAbsTimeFilter absTimeFilter = (BAbsTimeFilter) filter;
          absTimeFilter.init(null);
        }
      }
    }

    return filterSet;
  }

  /**
   * Rejects a null user before opening the connection. Uuids under ids are handled first, then
   * source ords under srcs, on one connection. A single params map is reused for every alarm, and
   * its record entry is overwritten each time, so a flag an operation sets, such as ack's update
   * flag, carries over to later alarms.
   */
  private static void process(BiConsumer<Map<String, Object>, AlarmSpaceConnection> operation, JSONObject clientParams, BoxWriter out, Context cx)
    throws Exception
  {
    BAlarmService alarmService = getAlarmService();
    BUser user = cx.getUser();
    Set<String> permissionFailureClasses = new HashSet<>();
    // Only the srcs loop uses mostRecent; the ids list always processes every uuid.
    boolean mostRecent = clientParams.has("mostRecent") && clientParams.getBoolean("mostRecent");

    if (user == null)
    {
      throw new Exception("Unable to process operation. Unauthorized user.");
    }

    try (AlarmSpaceConnection conn = getAlarmSpaceConnection(cx))
    {
      Map<String, Object> operationParams = new HashMap<>();
      operationParams.put(CONTEXT_KEY, cx);
      if (clientParams.has(NOTE_KEY))
      {
        operationParams.put(NOTE_KEY, clientParams.get(NOTE_KEY));
      }

      // Handle UUID list if the param is available
      if (clientParams.has(IDS_KEY))
      {
        Object value = clientParams.get(IDS_KEY);

        if (value instanceof JSONArray)
        {
          JSONArray ids = (JSONArray) value;

          for (int i = 0; i < ids.length(); i++)
          {
            String id = ids.getString(i);
            final BUuid uuid = (BUuid) BUuid.DEFAULT.decodeFromString(id);
            // An alarm whose class name is not found is checked against the default alarm class's
            // permissions.
            BAlarmRecord alarm = conn.getRecord(uuid);
            String alarmClassName = alarm.getAlarmClass();

            if (!permissionFailureClasses.contains(alarmClassName))
            {
              BAlarmClass alarmClass = alarmService.lookupAlarmClass(alarmClassName);
              alarmClass = alarmClass != null ? alarmClass : alarmService.getDefaultAlarmClass();

              try
              {
                user.check(alarmClass, BPermissions.operatorWrite);
                operationParams.put(ALARM_RECORD_KEY, alarm);
                operation.accept(operationParams, conn);
              }
              catch (PermissionException ex)
              {
                String alarmClassDisplayName = alarmService.getAlarmClassDisplayName(alarmClassName, cx).getString();
                permissionFailureClasses.add(alarmClassDisplayName);
              }
            }
          }
        }
      }

      // Handle "srcs" param if available
      if (clientParams.has(SOURCES_KEY))
      {
        Object value = clientParams.get(SOURCES_KEY);

        if (value instanceof JSONArray)
        {
          JSONArray sources = (JSONArray) value;

          for (int i = 0; i < sources.length(); i++)
          {
            String src = sources.getString(i);
            final BOrdList source = (BOrdList) BOrdList.DEFAULT.decodeFromString(src);

            try (Cursor<BAlarmRecord> alarmCursor = conn.getOpenAlarmsForSource(source))
            {
              // Get the most recent alarm for each source if "mostRecent" is set to true
              Cursor<BAlarmRecord> cursor = alarmCursor;
              if (alarmCursor instanceof AbstractReverseCursor)
              {
                cursor = ((AbstractReverseCursor) cursor).getReverseCursor();
              }

              while (cursor.next())
              {
                // Records from the source cursor are deep-copied before the operation changes
                // them; the ids path passes the record returned by getRecord directly.
                BAlarmRecord alarm = (BAlarmRecord) ((BAlarmRecord) cursor.get()).newCopy(true);
                String alarmClassName = alarm.getAlarmClass();

                if (!permissionFailureClasses.contains(alarmClassName))
                {
                  BAlarmClass alarmClass = alarmService.lookupAlarmClass(alarmClassName);
                  alarmClass = alarmClass != null ? alarmClass : alarmService.getDefaultAlarmClass();

                  try
                  {
                    user.check(alarmClass, BPermissions.operatorWrite);
                    operationParams.put(ALARM_RECORD_KEY, alarm);
                    operation.accept(operationParams, conn);

                    if (mostRecent)
                    {
                      // Break after the most recent
                      break;
                    }
                  }
                  catch (PermissionException ex)
                  {
                    String alarmClassDisplayName = alarmService.getAlarmClassDisplayName(alarmClassName, cx).getString();
                    permissionFailureClasses.add(alarmClassDisplayName);
                  }
                }
              }
            }
          }
        }
      }
    }

    // An empty array means no alarm was refused for lack of permission. The names come from a
    // HashSet, so their order is not defined.
    out.array();
    permissionFailureClasses.forEach(out::value);
    out.endArray();
  }

  ////////////////////////////////////////////////////////////////
  // Alarm Subscriptions -
  ////////////////////////////////////////////////////////////////

  public static Map<String, Set<String>> getAllSubscribedAlarmClasses(BAlarmRecipient recipient, BAlarmService service, BUser user)
  {
    // Returns the keys "default", "level1", "level2" and "level3". Classes the user lacks
    // operatorRead on are removed, and each level also contains all lower-level classes. For
    // example, subscribed {A}, level 1 {B} and level 2 empty give default {A}, level1 {A,B},
    // level2 {A,B} and level3 {A,B}.
    Map<String, Set<String>> alarmClassMap = new HashMap<>();
    Predicate<String> permissionCheck = (className) -> {
      BAlarmClass alarmClass = service.lookupAlarmClass(className);
      return !user.getPermissionsFor(alarmClass).hasOperatorRead();
    };

    Set<String> subscribedAlarmClasses = Collections.emptySet();
    String[] classes = recipient.getSubscribedAlarmClasses();
    if (classes.length > 0)
    {
      subscribedAlarmClasses = new HashSet<>(classes.length);
      Collections.addAll(subscribedAlarmClasses, classes);
      subscribedAlarmClasses.removeIf(permissionCheck);
    }
    alarmClassMap.put(DEFAULT, subscribedAlarmClasses);

    Set<String> escalated1AlarmClasses = getEscalatedAlarmClasses(1, recipient, permissionCheck, subscribedAlarmClasses);
    alarmClassMap.put("level1", escalated1AlarmClasses);

    Set<String> escalated2AlarmClasses = getEscalatedAlarmClasses(2, recipient, permissionCheck, escalated1AlarmClasses);
    alarmClassMap.put("level2", escalated2AlarmClasses);

    Set<String> escalated3AlarmClasses = getEscalatedAlarmClasses(3, recipient, permissionCheck, escalated2AlarmClasses);
    alarmClassMap.put("level3", escalated3AlarmClasses);

    return alarmClassMap;
  }

  /**
   * Returns the shared immutable empty set when both inputs are empty. Otherwise it returns a new
   * set with this level's readable classes plus the inherited ones, which were already
   * permission-filtered at the lower level.
   */
  private static Set<String> getEscalatedAlarmClasses(int level, BAlarmRecipient recipient, Predicate<String> permissionCheck, Collection<String> additionalAlarmClasses)
  {
    String[] classes = recipient.getSubscribedEscalatedAlarmClasses(level);
    if (classes.length == 0 && additionalAlarmClasses.isEmpty())
    {
      return Collections.emptySet();
    }

    Set<String> alarmClasses = new HashSet<>(classes.length + additionalAlarmClasses.size());
    Collections.addAll(alarmClasses, classes);
    alarmClasses.removeIf(permissionCheck);
    alarmClasses.addAll(additionalAlarmClasses);
    return alarmClasses;
  }

  /**
   * The escalated facet selects the map key, and an empty facet means DEFAULT. A key with no entry
   * in the map hides the record. A record whose class is not configured is shown when the chosen
   * set includes defaultAlarmClass. For example, class X removed from the station, escalated
   * level1, and level1 containing defaultAlarmClass means the record is shown.
   */
  public static boolean canShowAlarmRecord(BAlarmRecord record, Map<String, Set<String>> alarmClasses, Set<String> allKnownAlarmClassNames)
  {
    String key = record.getAlarmData().gets("escalated", "");

    if (key.isEmpty())
    {
      key = DEFAULT;
    }

    Set<String> classes = alarmClasses.get(key);

    if (classes == null)
    {
      return false;
    }

    if (!allKnownAlarmClassNames.contains(record.getAlarmClass()) && classes.contains("defaultAlarmClass"))
    {
      return true;
    }

    return classes.contains(record.getAlarmClass());
  }

  ///////////////////////////////////////////////////////////////////
  // Encoding
  ///////////////////////////////////////////////////////////////////
  public static BoxString encodeAlarm(BAlarmRecord record, Context cx)
    throws IOException
  {
    // Replaces each string facet with its formatted value, and hyperlinkOrd and icon values are
    // also normalized as ords, keeping the formatted text if parsing fails. Only when something
    // changed are the new facets put on a deep copy, so the caller's record is left as it was.
    BFacets data = record.getAlarmData();
    if (data.isEmpty())
    {
      return marshal(record, cx);
    }
    else
    {
      boolean modified = false;
      for (String key : data.list())
      {
        BObject value = data.get(key);
        if (value instanceof BString)
        {
          String newValueStr = record.getFormattedAlarmDataValue(key, cx);
          if (!newValueStr.isEmpty() && ("hyperlinkOrd".equals(key) || "icon".equals(key)))
          {
            try
            {
              newValueStr = BOrd.make(newValueStr).normalize().toString();
            }
            catch (Exception ex)
            {
              // suppress ex
            }
          }
          if (!value.toString().equals(newValueStr))
          {
            data = BFacets.make(data, key, BString.make(newValueStr));
            modified = true;
          }
        }
      }

      if (modified)
      {
        record = (BAlarmRecord) record.newCopy(true);
        record.setAlarmData(data);
      }
    }
    return marshal(record, cx);
  }

  private static BoxString marshal(BAlarmRecord record, Context cx)
    throws IOException
  {
    return new BoxString(BsonEncoderPlugin.marshal(record, cx));
  }

  private static BAlarmService getAlarmService()
  {
    // Sys.getService throws ServiceNotFoundException when no alarm service is installed;
    // getDisplayNamesMap and getPermissionsMap catch it and log it.
    return (BAlarmService) Sys.getService(BAlarmService.TYPE);
  }

  private static BAlarmDatabase getAlarmDatabase()
  {
    return getAlarmService().getAlarmDb();
  }

  private static AlarmSpaceConnection getAlarmSpaceConnection(Context cx)
  {
    // The caller owns the returned connection and must close it; each caller here uses
    // try-with-resources.
    return getAlarmService().getAlarmDb().getConnection(cx);
  }

  ////////////////////////////////////////////////////////////////
  // Fields
  ////////////////////////////////////////////////////////////////
  private static final String TIME_RANGE_OBJECT_KEY = "t";
  /**
   * Key inside the t object that holds the encoded time range read by getTimeRange.
   */
  private static final String TIME_RANGE_KEY = "$val";
  private static final String FILTER_SET_KEY = "f";
  private static final String ALARM_KEY = "alarm";
  private static final String NOTE_KEY = "notes";
  /**
   * Reply keys for queryAlarmDatabase: c holds the total match count and r the encoded page.
   */
  private static final String COUNT_KEY = "c";
  private static final String RESULTS_KEY = "r";
  /**
   * Page size used when the client sends no limit.
   */
  private static final int MAX_LIMIT = 1000;

  /**
   * Keys of process's internal params map, not of client JSON; ur set to false keeps
   * addNoteToAlarms from routing the record.
   */
  private static final String ALARM_RECORD_KEY = "record";
  private static final String CONTEXT_KEY = "cx";
  /**
   * Client JSON keys read by process: ids holds uuid strings and srcs holds encoded ord lists.
   */
  private static final String IDS_KEY = "ids";
  private static final String MOST_RECENT_KEY = "mostRecent";
  private static final String SOURCES_KEY = "srcs";
  private static final String UPDATE_RECORD_KEY = "ur";

  private static final String TIMESTAMP_FILTER_KEY = "timestamp";

  ////////////////////////////////////////////////////////////////
  // Type
  ////////////////////////////////////////////////////////////////
  @Override
  public Type getType()
  {
    return TYPE;
  }

  public static final Type TYPE = Sys.loadType(BAlarmChannel.class);

  /**
   * Map key for non-escalated subscriptions, used when a record's escalated facet is empty.
   */
  public static final String DEFAULT = "default";
}
