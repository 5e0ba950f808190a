/*
 * Runs a time-bounded query on one history and exposes it as a table whose cursor passes records
 * through a DeltaCursor. That cursor is given rollover limits read from the history config and the
 * last numeric trend record before the start time. The constructor builds the table facets once,
 * from the history id, display name, requested bounds, stored first and last timestamps and the
 * config time zone. Each call to cursor opens a new connection and runs the query again, so
 * isEmpty and lastTimestamp each repeat the whole query. combine folds a later query on the same
 * history into this one, and bqlQuery forwards only for Fox histories.
 */
package com.tridium.history;

import com.tridium.history.collection.HistoryColumns;
import com.tridium.history.fox.BFoxHistory;
import com.tridium.history.fox.BFoxHistorySpace;
import com.tridium.history.util.BICombinableHistory;

import javax.baja.bql.RemoteQueryable;
import javax.baja.collection.BITable;
import javax.baja.collection.ColumnList;
import javax.baja.collection.TableCursor;
import javax.baja.history.BHistoryId;
import javax.baja.history.BHistoryRecord;
import javax.baja.history.BHistorySpace;
import javax.baja.history.BHistorySummary;
import javax.baja.history.BIHistory;
import javax.baja.history.BNumericTrendRecord;
import javax.baja.history.BRolloverValue;
import javax.baja.history.HistorySpaceConnection;
import javax.baja.naming.BOrd;
import javax.baja.naming.UnresolvedException;
import javax.baja.nre.util.IFilter;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BFacets;
import javax.baja.sys.BObject;
import javax.baja.sys.BString;
import javax.baja.sys.Cursor;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.timezone.BTimeZone;

/**
 * BHistoryDeltaQuery queries a history between a start and end time and
 * reads the records through a DeltaCursor, using the minRolloverValue and
 * maxRolloverValue from the history config when present.
 */
public class BHistoryDeltaQuery extends BObject
  implements BICombinableHistory<BHistoryRecord, BHistoryDeltaQuery>,
             RemoteQueryable
{
  //region Type
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BHistoryDeltaQuery.class);
  //endregion Type

  //region Construction
  public BHistoryDeltaQuery(BIHistory history, BAbsTime startTime, BAbsTime endTime)
  {
    this(history, startTime, endTime, null);
  }

  /**
   * The filter may be null, as the three-argument constructor passes; it is handed unchanged to
   * each HistoryTableCursor built in cursor().
   */
  public BHistoryDeltaQuery(BIHistory history, BAbsTime startTime, BAbsTime endTime, IFilter filter)
  {
    this.history = history;
    this.startTime = startTime;
    this.endTime = endTime;
    this.filter = filter;

    BHistoryId id = history.getId();
    // Optional facets are added only when their value is non-null, so a null bound leaves its key
    // out of the facets.
    tableFacets = BFacets.make(
        "historyId", BString.make(id.encodeToString()),
        "tableName", BString.make(history.getNavDisplayName(BHistory.FULL_DISPLAY_NAME_CX)));
    if (startTime != null)
    {
      tableFacets = BFacets.make(tableFacets, BFacets.make("startTime", startTime));
    }
    if (endTime != null)
    {
      tableFacets = BFacets.make(tableFacets, BFacets.make("endTime", endTime));
    }

    // The summary is read only here, so the firstTimestamp and lastTimestamp facets show the
    // history as it was when this query was built, not when its cursor is later opened.
    try (HistorySpaceConnection conn = ((BHistorySpace)history.getSpace()).getConnection(null))
    {
      BHistorySummary summary = conn.getSummary(history);
      BAbsTime first = summary.getFirstTimestamp();
      BAbsTime last = summary.getLastTimestamp();

      if (first != null)
        tableFacets = BFacets.make(tableFacets, BFacets.make("firstTimestamp", first));
      if (last != null)
        tableFacets = BFacets.make(tableFacets, BFacets.make("lastTimestamp", last));

      BTimeZone tz = history.getConfig().getTimeZone();
      if (tz != null)
        tableFacets = BFacets.make(tableFacets, BFacets.make("TimeZone", tz));
    }
  }

  //endregion Construction

  //region IHistory

  /**
   * Return cursor to iterate histories.
   *
   * @return The returned Cursor must be closed when done.
   */
  @Override
  public TableCursor<BHistoryRecord> cursor()
  {
    try (HistorySpaceConnection conn = ((BHistorySpace)history.getSpace()).getConnection(null))
    {
      BITable<BHistoryRecord> collection = conn.timeQuery(history, startTime, endTime);
      BRolloverValue minValue = null;
      // The rollover limits are looked up by slot name on the config; if the config has no such
      // property, the value stays null and DeltaCursor receives null for that limit.
      Property minProp = history.getConfig().loadSlots().getProperty("minRolloverValue");
      if(minProp != null)
      {
        minValue = (BRolloverValue)history.getConfig().get(minProp);
      }
      BRolloverValue maxValue = null;
      Property maxProp = history.getConfig().loadSlots().getProperty("maxRolloverValue");
      if(maxProp != null)
      {
        maxValue = (BRolloverValue)history.getConfig().get(maxProp);
      }

      // The reference record gives DeltaCursor a value from before the range, so the first record
      // inside the range can be measured against it; it is null when startTime is null.
      BNumericTrendRecord referenceRecord = getReferenceRecord(history, startTime);

      return new HistoryTableCursor(this,
          new DeltaCursor(collection.cursor(), minValue, maxValue, referenceRecord),
          filter);
    }
  }

  /**
   * Get the table's columns.
   */
  @Override
  public ColumnList getColumns()
  {
    // Columns are derived from the config on first use and cached for later calls.
    if (columns == null)
      columns = HistoryColumns.getColumns(history.getConfig());
    return columns;
  }

  @Override
  public BFacets getTableFacets()
  {
    return tableFacets;
  }

  /**
   * Combine the specified query into this query and return this query.
   */
  public synchronized BHistoryDeltaQuery combine(BHistoryDeltaQuery query)
  {
    // Only queries on an equal history may be combined; any other query is rejected before this
    // query's state changes.
    if (!history.equals(query.history))
      throw new IllegalStateException("not combining from same history?");

    // with the way we do sparse combines, the endTime
    // is the only one that can change
    this.endTime = query.endTime;
    // The other query's facets replace this query's, and then this query's own startTime is added
    // back onto them.
    this.tableFacets = query.tableFacets;

    if (startTime != null)
    {
      tableFacets = BFacets.make(tableFacets, BFacets.make("startTime", startTime));
    }
    return this;
  }

  /**
   * Return true if the query yields no records.
   */
  public boolean isEmpty()
  {
    // Only the first record is read, but the full time query and reference lookup still run; the
    // cursor is closed in the finally block even when next throws.
    Cursor<?> c = cursor();
    try { return !c.next(); }
    finally { c.close(); }
  }

  /**
   * Last timestamp
   */
  public BAbsTime lastTimestamp()
  {
    // All records the cursor yields are scanned, after the filter and DeltaCursor, and the
    // timestamp of the last one is kept; BAbsTime.NULL comes back when none are yielded.
    BAbsTime lastTimestamp = BAbsTime.NULL;

    Cursor<BHistoryRecord> cursor = cursor();
    try
    {
      while (cursor.next())
      {
         lastTimestamp= ((BHistoryRecord)cursor.get()).getTimestamp();
      }
    }
    finally
    {
      cursor.close();
    }
    return lastTimestamp;
  }
  //endregion IHistory

  private static BNumericTrendRecord getReferenceRecord(BIHistory history, BAbsTime start) {
    if (start == null) return null;
    try (HistorySpaceConnection conn = ((BHistorySpace)history.getSpace()).getConnection(null))
    {
      // A null start bound queries from the beginning of the history up to start, and every record
      // in that range is visited.
      BITable<BHistoryRecord> collection = conn.timeQuery(history, null, start);
      BNumericTrendRecord result = null;
      if (collection != null)
      {
        try (Cursor<BHistoryRecord> cursor = collection.cursor()) {
          while (cursor.next()) {
            BObject obj = cursor.get();
            // A single non-numeric record makes the whole lookup return null. Records at exactly
            // start fail isBefore, so for records at 9:00, 9:30 and 10:00 with start 10:00, the
            // result is 9:30.
            if (obj instanceof BNumericTrendRecord)
              result = ((BNumericTrendRecord) obj).getTimestamp().isBefore(start) ? (BNumericTrendRecord) obj : result;
            else
              return null;
          }
        }
      }
      return result;
    }
  }

  public BObject bqlQuery(BOrd ord)
  {
    // Only Fox histories have a space that can run the BQL remotely; any other history throws
    // UnresolvedException.
    if (history instanceof BFoxHistory)
    {
      BFoxHistorySpace historySpace = (BFoxHistorySpace)history.getSpace();
      return historySpace.bqlQuery(ord);
    }

    throw new UnresolvedException("Query is not remote.");
  }

  private final BIHistory history;
  private final BAbsTime startTime;
  /**
   * endTime is the only bound left non-final, because combine moves it forward.
   */
  private BAbsTime endTime;
  private ColumnList columns;
  private final IFilter filter;
  private BFacets tableFacets;
}
