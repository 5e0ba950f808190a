package com.tridium.history.rollup;

import com.tridium.history.HistoryTableCursor;

import java.util.ArrayList;

import javax.baja.collection.BITable;
import javax.baja.collection.ColumnList;
import javax.baja.collection.TableCursor;
import javax.baja.history.BHistoryRecord;
import javax.baja.naming.OrdTarget;
import javax.baja.nre.util.IFilter;
import javax.baja.sys.BFacets;
import javax.baja.sys.BObject;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BValue;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BHistoryRollup wraps a history table and rolls its records up
 * to a relative time or rollup interval.
 */
public class BHistoryRollup
        extends BObject
        implements BITable<BHistoryRecord> {
  //region Constructor

  
  /**
 * Wraps a BITable with a rollup to interval table.
 * 
 * @see  BITable
 */
public static BITable<BHistoryRecord>
  rollup(BITable<BHistoryRecord> table, BRelTime interval)
  {
    // Null base is passed through; the four-argument overload never reads base, so this works
    // without an ord target.
    return rollup(null, table, interval);
  }  

  
  /**
 * Wraps a BITable with a rollup to interval table.
 * 
 * @see  BITable
 */
public static BITable<BHistoryRecord>
  rollup(OrdTarget base, BITable<BHistoryRecord> table, BRelTime interval)
  {
    // A null table or interval yields null rather than an empty table, so callers must check the
    // result.
    if (table != null && interval != null) return new BHistoryRollup(table, interval);
    return null;
  }  

  
  /**
 * Wraps a BITable with a rollup to interval table.
 * 
 * @see  BITable
 */
public static BITable<BHistoryRecord>
  rollup(OrdTarget base, BITable<BHistoryRecord> table, BRollupInterval interval)
  {
    // Same null contract as the relative-time overload; the enum interval is kept and takes
    // precedence in cursor().
    if (table != null && interval != null) return new BHistoryRollup(table, interval);
    return null;
  }
  
  /**
 * Wraps a BITable with a rollup to interval table.
 * 
 * @see  BITable
 */
public static BITable<BHistoryRecord>
  rollup(OrdTarget base, BRelTime interval)
  {
  // Unlike the BRollupInterval overload, base is not null-checked here, so a null base with a
  // non-null interval throws on base.get().
  if (interval == null) return null;
  
  BObject baseTarget = base.get();
  
  // Any BITable is accepted; the cast is unchecked, so a table of other record types fails only
  // when records are read as BHistoryRecord.
  if (baseTarget instanceof BITable<?>)
    return rollup(base, (BITable<BHistoryRecord>)baseTarget, interval);
  else
    return null;
  }
  
  /**
 * Wraps a BITable with a rollup to interval table.
 * 
 * @see  BITable
 */
public static BITable<BHistoryRecord>
  rollup(OrdTarget base, BRollupInterval interval)
  {
    if (interval == null || base == null) return null;
    
    BObject baseTarget = base.get();
    
    if (baseTarget instanceof BITable<?>)
      return rollup(base, (BITable<BHistoryRecord>)baseTarget, interval);
    else
      return null;
  }
  
  
  /**
   * Construct a BHistoryRollup to wrap with argument BITable.
   *
   * @see javax.baja.collection.BITable
   */
  public BHistoryRollup(BITable<BHistoryRecord> table, BRelTime rollupInterval)
  {
    this(table, rollupInterval, null);
  }
  
  private BHistoryRollup(BITable<BHistoryRecord> table, BRollupInterval interval)
  {
    this(table, interval, null);
  }

  /**
   * Construct a BHistoryRollup to wrap with argument BITable.
   * A filter can be provided to exclude records.
   *
   * @see javax.baja.collection.BITable
   */
  private BHistoryRollup(BITable<BHistoryRecord> table,
                        BRelTime rollupInterval,
                        IFilter filter)
  {
    this.table                  = table;
    this.rollupRelTimeInterval  = rollupInterval;
    this.filter                 = filter;
    this.tableFacets            = table.getTableFacets();
  }
  
  private BHistoryRollup(BITable<BHistoryRecord> table,
      BRollupInterval interval,
      IFilter filter)
  {
    this.table                 = table;
    // The relative time is set to DEFAULT only to satisfy the final field; cursor() ignores it
    // whenever rollupDefInterval is non-null.
    this.rollupRelTimeInterval = BRelTime.DEFAULT;
    this.filter                = filter;
    this.tableFacets           = table.getTableFacets();
    this.rollupDefInterval     = interval;
  }  

  //endregion simple constructor

  //region Type

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BHistoryRollup.class);

/**
 * Create a cursor that rolls up the wrapped table by the rollup interval,
 * or by the relative time interval when no rollup interval is set.
 *
 * @see javax.baja.collection.BITable
 * @see javax.baja.collection.TableCursor
 */
public TableCursor<BHistoryRecord> cursor()
{
    RollupCursor rollupCursor;
    
    // The enum interval wins over the relative time, so a table built with both only steps by
    // calendar periods.
    if(null != rollupDefInterval)
      rollupCursor = new RollupCursor(new CollectiveRollupValue(), table, rollupDefInterval);
    else
      rollupCursor = new RollupCursor(new CollectiveRollupValue(), table, rollupRelTimeInterval);
  // Each call builds a fresh CollectiveRollupValue and cursor, so cursors never share accumulated
  // statistics.
  return new HistoryTableCursor(this, rollupCursor, filter);
}

/**
 * Get the rollup columns, derived from the wrapped table.
 */
public ColumnList getColumns()
{
  // Built lazily and cached; the columns reflect the wrapped table's facets as they were on first
  // call.
  if (columns == null) columns = HistoryRollupColumns.getColumns(table);
  return columns;
}

/**
   * Get the basic meta data for db.
   *
   * @see javax.baja.collection.BITable
   */
  public BFacets getTableFacets()
  {
    return tableFacets;
  }  
private synchronized void load()
{
  // Once loaded, the list is never rebuilt, so later changes in the wrapped table are not seen
  // here.
  if (list != null) return;

  TableCursor<BHistoryRecord> c = cursor();

  list = new ArrayList<BValue>(128);
  while (c.next())
  {
    BHistoryRecord row = c.get();
    // The filter is applied again here although the HistoryTableCursor also receives it.
    if (filter != null && !filter.accept(row)) continue;
    // Records are copied because the cursor may hand back a record that later iterations change.
    list.add(row.newCopy(true));
  }
}

private final BITable<BHistoryRecord> table;
private final BRelTime rollupRelTimeInterval;
private BRollupInterval rollupDefInterval;

private ArrayList<BValue>          list;
private ColumnList            columns;
private final IFilter         filter;
private final BFacets         tableFacets;
    
}
