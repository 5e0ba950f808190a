/*
 * Adapts a table cursor for terminal output: each advance takes the next record from the inner
 * cursor, and row wraps the current record together with the table as a series-transform row.
 */
package com.tridium.seriestransform.terminal;

import com.tridium.seriestransform.IntervalSeriesCursor;

import javax.baja.collection.BITable;
import javax.baja.collection.Row;
import javax.baja.collection.TableCursor;
import javax.baja.seriestransform.SeriesTransformRow;
import javax.baja.seriestransform.graph.BSeriesSchema;
import javax.baja.sys.BComplex;

public class TerminalCursor
  extends IntervalSeriesCursor<BComplex>
{
  public TerminalCursor(BSeriesSchema schema, BITable<BComplex> table)
  {
    super(table);
    inner = table.cursor();
    // Before the first advance, row returns a template record built from the schema.
    currentRecord = createTemplateRecord(schema);
  }

  @Override
  public boolean advanceCursor()
  {
    if (inner.next())
    {
      currentRecord = inner.get();
      return true;
    }
    return false;
  }


  public Row<BComplex> row()
  {
    return new SeriesTransformRow<>(getTable(), currentRecord);
  }

  @Override
  protected void closeCursor()
  {
    inner.close();
  }

  private BComplex currentRecord;
  private final TableCursor<BComplex> inner;
}
