/*
 * Table view of one local history for a BQL query. The constructor works out the table facets up
 * front, and cursor() runs the query through BLocalDbHistory.doBqlQuery each time it is called.
 * The facets start from the history's own table facets and add the first and last record
 * timestamps from the history space summary, the config time zone, and a startTime/endTime pair.
 * That pair comes from the query's timestamp predicate when it narrows the range, and otherwise
 * from the first and last record timestamps.
 */
package com.tridium.history.db;

import com.tridium.bql.Range;
import com.tridium.bql.RangeSet;
import com.tridium.bql.SelectQuery;
import com.tridium.history.HistoryTableCursor;
import com.tridium.history.collection.HistoryColumns;

import javax.baja.bql.BqlQuery;
import javax.baja.collection.BITable;
import javax.baja.collection.ColumnList;
import javax.baja.collection.TableCursor;
import javax.baja.data.BIDataValue;
import javax.baja.history.BHistoryRecord;
import javax.baja.history.BHistorySpace;
import javax.baja.history.BHistorySummary;
import javax.baja.history.HistorySpaceConnection;
import javax.baja.nre.util.IFilter;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BFacets;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.timezone.BTimeZone;

public class BHistoryQueryResult
  extends BObject
  implements BITable<BHistoryRecord>
{
  public static final Type TYPE = Sys.loadType(BHistoryQueryResult.class);

  public BHistoryQueryResult(BLocalDbHistory h, BqlQuery query) { this(h, query, null); }
  /**
   * The public constructor leaves the filter null; when set, it is handed to each
   * HistoryTableCursor.
   */
  private BHistoryQueryResult(BLocalDbHistory h, BqlQuery query, IFilter filter)
  {
    this.history = h;
    this.query = query;
    this.filter = filter;

    this.tableFacets = history.getTableFacets();

    // The connection is used only to read the summary and is closed by try-with-resources before
    // the constructor returns.
    try (HistorySpaceConnection conn = ((BHistorySpace) history.getSpace()).getConnection(null))
    {
      BHistorySummary sum = conn.getSummary(history);
      BAbsTime firstTS = sum.getFirstTimestamp();
      BAbsTime lastTS  = sum.getLastTimestamp();
      if (firstTS != null) tableFacets = BFacets.make(tableFacets, BFacets.make("firstTimestamp", firstTS));
      if (lastTS  != null) tableFacets = BFacets.make(tableFacets, BFacets.make("lastTimestamp", lastTS));

      BTimeZone tz = history.getConfig().getTimeZone(); 
      if (tz != null) tableFacets = BFacets.make(tableFacets, BFacets.make("TimeZone", tz));
      
      boolean useConfigStartEndTimes = true;
      if (query instanceof SelectQuery)
      {
        SelectQuery selQuery = (SelectQuery)query;
        if (selQuery.hasPredicate())
        {
          RangeSet timestampRangeSet = selQuery.getRange("timestamp", BAbsTime.TYPE, false);
          // Sorted ranges collapse to the first range's min and the last range's max, as in
          // BHistoryDbTable.bqlQuery; an open side leaves that facet unset instead of falling back
          // to the record timestamps.
          if (!timestampRangeSet.isAll())
          {
            useConfigStartEndTimes = false;
            timestampRangeSet.sort();
            Range firstRange = timestampRangeSet.getRange(0);
            Range lastRange  = timestampRangeSet.getRange(timestampRangeSet.getCount()-1);
  
            if (firstRange.min != null) tableFacets = BFacets.make(tableFacets, BFacets.make("startTime", (BIDataValue)firstRange.min.as(BAbsTime.class)));
            if (lastRange.max  != null) tableFacets = BFacets.make(tableFacets, BFacets.make("endTime", (BIDataValue)lastRange.max.as(BAbsTime.class)));
          }
        }
      }
      
      if (useConfigStartEndTimes)
      {
        if (firstTS != null) tableFacets = BFacets.make(tableFacets, BFacets.make("startTime", firstTS));
        if (lastTS  != null) tableFacets = BFacets.make(tableFacets, BFacets.make("endTime", lastTS));
      }
    }
  }

///////////////////////////////////////////////////////////////////////////////////////
// Table
///////////////////////////////////////////////////////////////////////////////////////

  public TableCursor<BHistoryRecord> cursor()
  {
    // Each call reruns the query, so separate cursors reflect the history as it is when each is
    // created.
    return new HistoryTableCursor(this, history.doBqlQuery(query), filter);
  }

  public ColumnList getColumns()
  {
    // Built from the history config on first use and cached; later config changes do not refresh
    // the cache.
    if (columns == null)
      columns = HistoryColumns.getColumns(history.getConfig());

    return columns;
  }

  public BFacets getTableFacets() { return tableFacets; }

///////////////////////////////////////////////////////////////////////////////////////
// BComponent
///////////////////////////////////////////////////////////////////////////////////////
  public Type getType() { return TYPE; }

///////////////////////////////////////////////////////////////////////////////////////
// Fields
///////////////////////////////////////////////////////////////////////////////////////
  private final BLocalDbHistory history;
  private final BqlQuery query;
  private ColumnList columns;
  private final IFilter filter;

  private BFacets tableFacets;
}
