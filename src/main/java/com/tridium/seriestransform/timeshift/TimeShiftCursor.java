/*
 * Presents a source table's rows with the key field of each row moved by a fixed relative time.
 * Each advance pulls the next record from the source cursor and shifts it, row() wraps that
 * record, and closing this cursor closes the source cursor.
 */
package com.tridium.seriestransform.timeshift;

import com.tridium.seriestransform.IntervalSeriesCursor;

import javax.baja.collection.BITable;
import javax.baja.collection.Row;
import javax.baja.seriestransform.SeriesTransformRow;
import javax.baja.seriestransform.graph.BSeriesSchema;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComplex;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BValue;
import javax.baja.sys.Cursor;

/**
 * The TimeShiftCursor wraps the table provided by BTimeShiftTable.
 * It applies the provided shift using its iterator behavior.
 */
public class TimeShiftCursor
  extends IntervalSeriesCursor<BComplex>
{
  public TimeShiftCursor(BSeriesSchema schema, BRelTime shift, BITable<BComplex> table)
  {
    super(table);
    keyField = schema.getKeyField();
    this.shift = shift;
    inner = table.cursor();
  }

  @Override
  public Row<BComplex> row()
  {
    return new SeriesTransformRow<>(getTable(), current);
  }

  @Override
  public boolean advanceCursor()
  {
    if (inner.next())
    {
      current = inner.get();
      BValue value = current.get(keyField);
      // Records whose key value is absent or is not a BAbsTime pass through unchanged.
      if (value instanceof BAbsTime)
      {
        // With a shift of one hour, a key of 10:00 becomes 11:00; a negative shift moves it
        // earlier.
        BAbsTime shiftedTime = ((BAbsTime) value).add(shift);
        current.set(keyField, shiftedTime);
      }
      return true;
    }
    return false;
  }

  @Override
  protected void closeCursor()
  {
    inner.close();
  }

  private BComplex current;
  private final Cursor<BComplex> inner;
  private final BRelTime shift;
  private final String keyField;

}
