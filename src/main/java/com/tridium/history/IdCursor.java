/*
 * Steps through a fixed array of history ids, or of histories that are turned into ids only when
 * read. The index starts before the first element.
 */
package com.tridium.history;

import javax.baja.collection.AbstractCursor;
import javax.baja.history.BHistoryId;
import javax.baja.history.BIHistory;
import javax.baja.sys.Context;

/**
 * IdCursor iterates over an array of BHistoryIds, or BIHistorys.
 *
 */
public class IdCursor
    extends AbstractCursor<BHistoryId>
{

  public IdCursor(javax.baja.history.BHistoryId id, Context context)
  {
    elements = new BHistoryId[]{id};
    this.context = context;
    this.index = -1;
  }

  public IdCursor(BHistoryId[] histories, Context context)
  {
    elements = histories;
    this.context = context;
    this.index = -1;
  }

  /**
   * The histories are kept as they are. doGet converts each one to its id at read time, so it
   * reflects the history's id at that moment.
   */
  public IdCursor(javax.baja.history.BIHistory[] histories, Context context)
  {
    elements = histories;
    this.context = context;
    this.index = -1;
  }

  /**
   * Parent context.
   */
  public Context getContext()
  {
    return context;
  }

  /**
   * The index stops at the array length, so calls after the end keep returning false. Example with
   * two elements: -1→0 true, 0→1 true, 1→2 false, then 2 stays 2.
   */
  protected boolean advanceCursor()
  {
    if (index < elements.length)
      ++index;
    return index < elements.length;
  }

  /**
   * Reading before the first advance or after the end throws. Each element is checked on its own
   * for which kind it is.
   */
  protected BHistoryId doGet()
  {
    if ((index < 0) || (index >= elements.length))
      throw new IllegalStateException("Invalid cursor position.");
    else
    {
      if (elements[index] instanceof BHistoryId)
        return (BHistoryId)elements[index];
      else
        return ((BIHistory)elements[index]).getId();
    }
  }

  private final Object[] elements;
  private final Context context;
  private int index = -1;
}
