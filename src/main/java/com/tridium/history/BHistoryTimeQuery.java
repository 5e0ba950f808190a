/*
 * Presents one history as a table limited by an optional start and end time, a sort direction and
 * a record filter. The constructor builds the table facets once: the history id, the full display
 * name, whichever bounds were given, the first and last timestamps from the stored summary, and
 * the configured time zone. Each call to cursor() opens a fresh time-range cursor wrapped in
 * HistoryTableCursor, so isEmpty and lastTimestamp each open and close their own cursor. combine
 * stretches this query in place to the end of another query on the same history, and bqlQuery
 * hands a query to the fox history space, but only for remote histories.
 */
package com.tridium.history;

import com.tridium.history.collection.HistoryColumns;
import com.tridium.history.fox.BFoxHistory;
import com.tridium.history.fox.BFoxHistorySpace;
import com.tridium.history.util.BICombinableHistory;

import javax.baja.bql.RemoteQueryable;
import javax.baja.collection.ColumnList;
import javax.baja.collection.TableCursor;
import javax.baja.history.BHistoryId;
import javax.baja.history.BHistoryRecord;
import javax.baja.history.BHistorySpace;
import javax.baja.history.BHistorySummary;
import javax.baja.history.HistorySpaceConnection;
import javax.baja.naming.BOrd;
import javax.baja.naming.UnresolvedException;
import javax.baja.nre.util.IFilter;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BFacets;
import javax.baja.sys.BObject;
import javax.baja.sys.BString;
import javax.baja.sys.Cursor;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.timezone.BTimeZone;

/** 
 *  Time range query over a history.
 */  
public class BHistoryTimeQuery 
  extends BObject
  implements BICombinableHistory<BHistoryRecord, BHistoryTimeQuery>, RemoteQueryable
{                                              
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BHistoryTimeQuery.class);
  
  public BHistoryTimeQuery(BHistory history, BAbsTime startTime, BAbsTime endTime, boolean descending)
  {                                                                                      
    // The public constructor passes no filter, so only the time range and the direction limit the
    // records.
    this(history, startTime, endTime, null, descending);
  }
  
////////////////////////////////////////////////////////////////
// BHistoryQuery
////////////////////////////////////////////////////////////////
         
  private BHistoryTimeQuery(BHistory history, BAbsTime startTime, BAbsTime endTime, IFilter filter, boolean descending) 
  {
    this.history = history;
    this.startTime = startTime; 
    this.endTime = endTime;
    this.filter = filter;
    this.descending = descending;

    //table facets
    BHistoryId id = history.getId();
    tableFacets = BFacets.make(
                    "historyId", BString.make(id.encodeToString()),
                    "tableName", BString.make(history.getNavDisplayName(BHistory.FULL_DISPLAY_NAME_CX))
                  );        
    // A null bound adds no facet, so the facets list only the bounds the caller gave.
    if (startTime != null)
      tableFacets = BFacets.make(tableFacets, BFacets.make("startTime", startTime));
  
    if (endTime != null)
      tableFacets = BFacets.make(tableFacets, BFacets.make("endTime", endTime));    
  
    // The connection is used only to read the summary and is closed when the block ends.
    try (HistorySpaceConnection conn = ((BHistorySpace)history.getSpace()).getConnection(null))
    {
      BHistorySummary summary = conn.getSummary(history);
      BAbsTime first = summary.getFirstTimestamp();
      BAbsTime last = summary.getLastTimestamp();
  
      // Each summary timestamp is checked for null and becomes a facet only when present.
      if (first != null)
        tableFacets = BFacets.make(tableFacets, BFacets.make("firstTimestamp", first));
  
      if (last != null)
        tableFacets = BFacets.make(tableFacets, BFacets.make("lastTimestamp", last));

      BTimeZone tz = history.getConfig().getTimeZone();
      if( tz!=null )
        tableFacets = BFacets.make(tableFacets, BFacets.make("TimeZone", tz));
    }
  }

////////////////////////////////////////////////////////////////
// BITable
////////////////////////////////////////////////////////////////

  /** 
   * Create a table cursor over the configured history and time range.
   */  
  public TableCursor<BHistoryRecord> cursor()  
  {
    // Builds a new cursor on every call, and the caller must close it.
    return new HistoryTableCursor(this, history.timeQueryCursor(startTime, endTime, descending), filter);
  }
  
  /** 
   * @return columns for the table.
   */  
  public ColumnList getColumns()
  {
    // The columns are derived from the history config on the first call and reused after that.
    if (columns == null)
    {
      columns = HistoryColumns.getColumns(history.getConfig());
    }
    return columns;
  }
  
  /** 
   * @return table facets.
   */  
  public BFacets getTableFacets()
  {
    return this.tableFacets;
  }
  
  /** 
   * Combine two queries.
   */  
  public synchronized BHistoryTimeQuery combine(BHistoryTimeQuery query)
  {
    // combine accepts only a query on the same history and throws IllegalStateException otherwise.
    if (this.history.equals(query.history) == false)
    {
      throw new IllegalStateException("not combining from same history?");
    }

    // The start is kept from this query, while the end and the base facets come from the other
    // one. For example, 10:00–11:00 combined with 11:00–12:00 gives 10:00–12:00, and the startTime
    // facet is set back to 10:00.
    this.endTime = query.endTime; 
    this.tableFacets = query.tableFacets;
    // When this query has no start, the other query's startTime facet stays in place.
    if (startTime != null)
      tableFacets = BFacets.make(tableFacets, BFacets.make("startTime", startTime));
    
    return this;
  }
  
  /** 
   * Checks if the view contains any values.
   *
   * @return true if view contains no values.
   */ 
  public boolean isEmpty()  
  {
    // Reads at most one record to decide, then closes the cursor.
    try (Cursor<?> c = cursor())
    {
      return !c.next();
    }
  }

  /**
   * @return The timestamp of the last history record in this view.
   */
  public BAbsTime lastTimestamp() 
  {                         
    // Stays BAbsTime.NULL when the range holds no records. The loop walks every record, so its
    // cost grows with the size of the range. With descending set, the last record read is the
    // earliest one.
    BAbsTime lastTimestamp = BAbsTime.NULL;  
    try (  Cursor<BHistoryRecord> cursor = cursor( ) )
    {
      while(cursor.next()) {
        lastTimestamp = cursor.get().getTimestamp();
      }
    }
    return lastTimestamp;
  }

  /**
   * Use raw client to resolve query directly to server.
   *
   * @param ord string indicating query
   * @return a disconnected table
   */
  @Override
  public BObject bqlQuery(BOrd ord)
  {
    // Only fox histories resolve, through their space; any other history throws
    // UnresolvedException.
    if(history instanceof BFoxHistory)
    {
      BFoxHistorySpace historySpace = (BFoxHistorySpace)history.getSpace();
      return historySpace.bqlQuery(ord);
    }
    throw new UnresolvedException("Query is not remote.");
  }

  public BHistory getHistory()
  {
    return history;
  }

  public BAbsTime getStartTime()
  {
    return startTime;
  }

  public BAbsTime getEndTime()
  {
    return endTime;
  }

  public IFilter getFilter()
  {
    return filter;
  }
  
////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////
    
  private final BHistory history;
  private final BAbsTime startTime;
  private BAbsTime endTime;
  private ColumnList columns;
  private final IFilter filter;
  private BFacets tableFacets;
  private final boolean descending;
}
