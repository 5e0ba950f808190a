/*
 * Exposes an input series table rolled up by interval. It keeps the input table, interval and
 * function mappings. Each call to cursor builds a new RollupCursor over the input with this
 * table's schema and filter, and the grouping happens as that cursor advances.
 */
package com.tridium.seriestransform.rollup;

import com.tridium.seriestransform.functions.BFunctionMapping;

import javax.baja.collection.TableCursor;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.nre.util.IFilter;
import javax.baja.seriestransform.BSeriesTransformTable;
import javax.baja.seriestransform.graph.BSeriesSchema;
import javax.baja.sys.BComplex;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

@NiagaraType
public class BRollupTable extends BSeriesTransformTable
{
  public BRollupTable() {}

  public BRollupTable(String seriesName, BSeriesSchema schema, BRollupInterval interval, BSeriesTransformTable series, BFunctionMapping[] functions)
  {
    // A null filter makes RollupCursor accept every record.
    this(seriesName, schema, interval, series, functions, null);
  }

  public BRollupTable(String seriesName, BSeriesSchema schema, BRollupInterval interval, BSeriesTransformTable series, BFunctionMapping[] functions, IFilter filter)
  {
    super(seriesName, schema);
    this.interval = interval;
    this.seriesTable = series;
    this.functions = functions;
    // The base table keeps the filter and hands it to every new cursor through getFilter.
    setFilter(filter);
  }


  @Override
  public TableCursor<BComplex> cursor()
  {
    // The records passed to the functions are keyed by the input table's series name, not by the
    // seriesName given to this table. Each call returns a new cursor that the caller must close.
    return new RollupCursor(getSchema(), this.seriesTable, seriesTable.getSeriesName(), interval, functions, getFilter());
  }

  ////////////////////////////////////////////////////////////////
  // Type
  ////////////////////////////////////////////////////////////////

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

//region Type

  @Override
  public Type getType() { return TYPE; }

  public static final Type TYPE = Sys.loadType(BRollupTable.class);

//endregion Type

/*- ------------ END BAJA AUTO GENERATED CODE -------------- -*/

  ////////////////////////////////////////////////////////////////
  // Attributes
  ////////////////////////////////////////////////////////////////
  private BSeriesTransformTable seriesTable;

  /**
   * Cursors read this interval when they are created and as they advance.
   */
  private BRollupInterval interval;

  private BFunctionMapping[] functions;
}
