/*
 * Iterates an input table and scales numeric fields in each record as it passes through. Each step
 * pulls the next record from an inner cursor and skips it if the filter rejects it. For every
 * field name in the schema, the record's value is multiplied by that field's factor when one
 * exists. The record is changed in place, and row() wraps it with the table for the caller.
 */
package com.tridium.seriestransform.scale;

import com.tridium.seriestransform.IntervalSeriesCursor;

import java.util.Map;

import javax.baja.collection.BITable;
import javax.baja.collection.Row;
import javax.baja.nre.util.IFilter;
import javax.baja.seriestransform.SeriesTransformRow;
import javax.baja.seriestransform.graph.BSeriesSchema;
import javax.baja.sys.BComplex;
import javax.baja.sys.BDouble;
import javax.baja.sys.BFloat;
import javax.baja.sys.BInteger;
import javax.baja.sys.BLong;
import javax.baja.sys.BNumber;
import javax.baja.sys.BValue;
import javax.baja.sys.Cursor;

public class ScaleCursor
  extends IntervalSeriesCursor<BComplex>
{
  /**
   * Creates a cursor for a {@link BScaleTable}.
   */
  public ScaleCursor(BSeriesSchema schema, BITable<BComplex> table, Map<String, Double> scaling, IFilter filter)
  {
    super(table);

    // Only fields named in the schema are looked up and scaled. Other fields in a record pass
    // through unchanged.
    this.fieldNames = schema.getFieldNames();
    this.scaleFactors = scaling;
    // The inner cursor is opened here and closed only through closeCursor.
    this.innerCursor = table.cursor();
    this.filter = filter;
  }

  @Override
  public Row<BComplex> row()
  {
    return new SeriesTransformRow<BComplex>(this.getTable(), this.currentRecord);
  }

  public boolean advanceCursor()
  {
    boolean nextExists = this.innerCursor.next();
    if (nextExists)
    {
      this.currentRecord = this.innerCursor.get();

      // A rejected record is not scaled. The method calls next() to move to the following record
      // and returns that result instead.
      if (null != this.filter && !this.filter.accept(currentRecord))
        return this.next();

      // Writes each scaled value back into the same record object that the inner cursor returned.
      for (String fieldName : fieldNames)
      {
        BValue value = this.currentRecord.get(fieldName);
        BValue scaledValue = scaleValue(fieldName, value);
        this.currentRecord.set(fieldName, scaledValue);          
      }
    }

    return nextExists;
  }


  @Override
  protected void closeCursor()
  {
    this.innerCursor.close();
  }

  /**
   * Returns null when there is no map or no entry for the field, which tells scaleValue to leave
   * the value alone.
   */
  private BDouble getScaleFactor(String fieldName)
  {
    if (null != scaleFactors && scaleFactors.containsKey(fieldName))
    {
      Object val = scaleFactors.get(fieldName);
      if (val instanceof Double)
      {
        Double scale = (Double)val;
        return BDouble.make(scale);
      }
      else if (val instanceof BDouble)
        return (BDouble)val;
    }

    return null;
  }

  /**
   * If this value is a type of numeric and we have a scale factor for
   * the field associated with it, then scale it, otherwise return
   * the original value back
   */
  private BValue scaleValue(String fieldName, BValue cursorVal)
  {
    // Keeps the value's own numeric type. For long and int values the factor is read through
    // getLong or getInt, so its fraction is dropped: factor 2.5 on BInteger 4 gives 2 * 4 = 8,
    // while on BDouble 4.0 it gives 10.0.
    BDouble scale = getScaleFactor(fieldName);
    if (null != scale)
    {
      if (cursorVal instanceof BNumber)
      {
        BNumber value = (BNumber)cursorVal;
        if (cursorVal instanceof BLong)
          return BLong.make(((long)(scale.getLong()) * value.getLong()));
        else if (cursorVal instanceof BFloat)
          return BFloat.make((float)(scale.getFloat()) * value.getFloat());
        else if (cursorVal instanceof BInteger)
          return BInteger.make(scale.getInt() * value.getInt());
        else if (cursorVal instanceof BDouble)
          return BDouble.make(scale.getDouble() * value.getDouble());
      }
    }

    // Non-numeric values, numbers of other types, and fields without a factor are returned
    // unchanged.
    return cursorVal;
  }

  private final Map<String, Double> scaleFactors;

  private final Cursor<BComplex> innerCursor;
  private BComplex currentRecord;

  private final IFilter filter;
  private final String[] fieldNames;    
}
