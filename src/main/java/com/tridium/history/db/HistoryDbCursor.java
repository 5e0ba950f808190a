/*
 * Adapts any cursor of history configs into a table cursor over the given database; advancing,
 * context and closing all pass straight to the wrapped cursor.
 */
package com.tridium.history.db;

import com.tridium.history.HistoryBqlRow;

import javax.baja.collection.AbstractTableCursor;
import javax.baja.collection.Row;
import javax.baja.history.BHistoryConfig;
import javax.baja.history.db.BHistoryDatabase;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Cursor;

public final class HistoryDbCursor
    extends AbstractTableCursor<BHistoryConfig>
{

  public HistoryDbCursor(BHistoryDatabase db, Cursor<BHistoryConfig> inner)
  {
    super(db);
    this.inner = inner;
  }

  public Context getContext()
  {
    return inner.getContext();
  }

  protected boolean advanceCursor()
  {
    return inner.next();
  }

  public  Row<BHistoryConfig> row()
  {
    // Builds a new row on every call, wrapping whatever config the wrapped cursor holds at that
    // moment.
    return new HistoryBqlRow<>(getTable(), (BValue) inner.get());
  }

  protected void closeCursor()
  {
    inner.close();
  }

  private final Cursor<BHistoryConfig> inner;
}
