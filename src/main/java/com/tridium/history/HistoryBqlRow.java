package com.tridium.history;

import com.tridium.bql.collection.BqlRow;

import javax.baja.collection.BITable;
import javax.baja.collection.Row;
import javax.baja.sys.BValue;

/**
 * Custom {@link BqlRow} implementation that provides a {@link #safeCopy()}
 * implementation that copies the table row object.
 *
 * <p>
 * This class assumes <b>all</b> value object used to hydrate rows is
 * non-shared and thus need to be copied.
 */
public final class HistoryBqlRow<T extends BValue>
  extends BqlRow<T>
{

  /**
   * Construct a {@code HistoryBqlRow}.
   *
   * @param table The parent table.
   */
  public HistoryBqlRow(BITable<T> table, T rowObject)
  {
    super(table, rowObject);
  }

  /**
   * Return a "safe" copy of the row and value object, built from
   * a new copy of the row object.
   *
   * @return a safe detached copy of this row
   * @see BValue#newCopy
   */
  public Row<T> safeCopy()
  {
    // Copies the row object with newCopy(true), so the copy does not share the cursor's record,
    // which may be reused or changed in place.
    return new HistoryBqlRow<T>(getTable(), (T)rowObject().newCopy(true));
  }
}
