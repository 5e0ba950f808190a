package com.tridium.history;

import javax.baja.collection.AbstractTableCursor;
import javax.baja.collection.BITable;
import javax.baja.collection.Row;
import javax.baja.history.BHistoryRecord;
import javax.baja.nre.util.IFilter;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Cursor;

/**
 * HistoryTableCursor is a table cursor over history records
 * from an inner cursor, optionally filtered.
 *
 */
public class HistoryTableCursor
        extends AbstractTableCursor<BHistoryRecord>
{

  /**
   * Constructor without a filter.
   */
  public HistoryTableCursor(BITable<BHistoryRecord> table, Cursor<BHistoryRecord> inner)
  {
    this(table, inner, null);
  }

  public HistoryTableCursor(BITable<BHistoryRecord> table, Cursor<BHistoryRecord> inner, IFilter filter)
  {
    super(table);
    this.inner = inner;
    this.filter = filter;
  }

////////////////////////////////////////////////////////////////
// Accessors
////////////////////////////////////////////////////////////////

  /**
   * Return the context of the inner cursor.
   */
  public Context getContext()
  {
    return inner.getContext();
  }

////////////////////////////////////////////////////////////////
// Advance
////////////////////////////////////////////////////////////////

  /**
   * Advance the inner cursor to the next record accepted
   * by the filter, if any. Return false when no such
   * record remains.
   */
  protected boolean advanceCursor()
  {
    // No filter means every inner record is passed through.
    if (filter == null) return inner.next();
    while (inner.next())
    {
      // Rejected records are skipped, so one call may read many inner records.
      if (filter.accept(inner.get()))
        return true;
    }
    return false;
  }

  protected void closeCursor()
  {
    // Closing this cursor closes the inner cursor too.
    inner.close();
  }

  public Row<BHistoryRecord> row()
  {
    // Each call makes a new row around the inner cursor's current record; use safeCopy to keep it
    // past the next advance.
    return new HistoryBqlRow<>(getTable(), inner.get());
  }

  private final Cursor<BHistoryRecord> inner;
  private final IFilter filter;

}
