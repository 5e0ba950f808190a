/*
 * Wraps a table that has already been resolved, giving it a new name and schema while handing out
 * the wrapped table's cursor unchanged.
 */
package com.tridium.seriestransform.graph;

import javax.baja.collection.BITable;
import javax.baja.collection.TableCursor;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.seriestransform.BSeriesTransformTable;
import javax.baja.seriestransform.graph.BSeriesSchema;
import javax.baja.sys.BComplex;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * A table defining a transform that combines a configured terminal and series transform nodes.
 */
@NiagaraType
public class BTransformGraphTable extends BSeriesTransformTable
{
  //region Type

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BTransformGraphTable.class);

  //endregion Type

  public BTransformGraphTable() {}

  /**
   * Name and schema go to the base table; the rows come from the given table.
   */
  public BTransformGraphTable(BITable<BComplex> table, String name, BSeriesSchema schema)
  {
    super(name, schema);
    this.table = table;
  }

  @Override
  public TableCursor<BComplex> cursor()
  {
    return table.cursor();
  }

  /**
   * Set only by the three-argument constructor.
   */
  private BITable<BComplex> table;
}
