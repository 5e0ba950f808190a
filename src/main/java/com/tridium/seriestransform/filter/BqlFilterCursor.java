package com.tridium.seriestransform.filter;

import com.tridium.seriestransform.IntervalSeriesCursor;

import javax.baja.collection.BITable;
import javax.baja.collection.Row;
import javax.baja.seriestransform.SeriesTransformRow;
import javax.baja.sys.BComplex;
import javax.baja.sys.Cursor;

/**
 * Cursor that passes through the records accepted by the filter node.
 *
 */
public class BqlFilterCursor
  extends IntervalSeriesCursor<BComplex>
{
  /**
   * Construct the cursor.
   *
   * @param node the filter node
   * @param table the original series table
   */
  public BqlFilterCursor(BBqlFilterNode node, BITable<BComplex> table )
  {
    super( table );
    this.node = node;
    this.inner = table.cursor();
  }

  @Override
  public Row<BComplex> row()
  {
    return new SeriesTransformRow<>( getTable(), current );
  }

  @Override
  public boolean advanceCursor()
  {
    // This local shadows the field; the field is only updated when a record is accepted, so row()
    // returns the last accepted record.
    BComplex current;

    // Rejected records are skipped, so one advance may consume many inner records; false means the
    // source is exhausted.
    while(inner.next())
    {
      current = inner.get();

      if(node.accept(current))
      {
        this.current = current;
        return true;
      }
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
  private final BBqlFilterNode node;
}
