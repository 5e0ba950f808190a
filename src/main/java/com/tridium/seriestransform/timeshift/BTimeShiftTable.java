package com.tridium.seriestransform.timeshift;

import javax.baja.collection.BITable;
import javax.baja.collection.TableCursor;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.seriestransform.BSeriesTransformTable;
import javax.baja.seriestransform.graph.BSeriesSchema;
import javax.baja.sys.BComplex;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * The BTimeShiftTable is the implementation of <code>BSeriesTransformTable</code>.
 * It shifts the supplied <code>BRelTime</code> value to the <code>Timestamp</code> column
 * of the supplied table. The supplied table is typically the input node to the <code>BTimeShiftNode</code>
 * itself. This class always returns a cursor to scroll through the queried table.
 */

@NiagaraType
public class BTimeShiftTable
  extends BSeriesTransformTable
{
  //region Type

  @Override
  public Type getType() { return TYPE; }

  public static final Type TYPE = Sys.loadType(BTimeShiftTable.class);

  //endregion Type


  public BTimeShiftTable() {}

  /**
   * The wrapped table is kept by reference and read lazily; no rows are copied until a cursor is
   * taken.
   */
  public BTimeShiftTable(String seriesName, BSeriesSchema schema, BRelTime shift, BITable<BComplex> table)
  {
    super(seriesName, schema);
    this.table = table;
    this.shift = shift;
  }

  @Override
  public TableCursor<BComplex> cursor()
  {
    // Each call builds a new cursor over the wrapped table, so every scan applies the shift again
    // from the start.
    return new TimeShiftCursor(getSchema(), shift, table);
  }

  private BITable<BComplex> table;
  private BRelTime shift;

}
