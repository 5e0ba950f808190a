/*
 * Wraps an input table so that reading it yields scaled records. It keeps the series name, schema,
 * input table, field-to-factor map and optional filter, and builds a new ScaleCursor over them
 * each time it is iterated.
 */
package com.tridium.seriestransform.scale;

import java.util.Map;

import javax.baja.collection.BITable;
import javax.baja.collection.TableCursor;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.nre.util.IFilter;
import javax.baja.seriestransform.BSeriesTransformTable;
import javax.baja.seriestransform.graph.BSeriesSchema;
import javax.baja.sys.BComplex;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

@NiagaraType
public class BScaleTable
  extends BSeriesTransformTable
{
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BScaleTable.class);

  /**
   * Holds the map from BScaleNode as passed, keyed by input field name.
   */
  private Map<String, Double> scaleFactors;
  private BITable<BComplex> table;

  /**
   * Public no-argument constructor for the type system; it leaves the table and factors unset.
   */
  public BScaleTable()
  {
    super();
  }

  public BScaleTable(String seriesName, BSeriesSchema schema, BITable<BComplex> table, Map<String, Double> scaleFactors)
  {
    // Passes a null filter, which ScaleCursor treats as accepting every record.
    this(seriesName, schema, table, scaleFactors, null);
  }

  /**
   * Sets the input table and scale factors.
   */
  public BScaleTable(String seriesName, BSeriesSchema schema, BITable<BComplex> table, Map<String, Double> scaleFactors, IFilter filter)
  {
    super(seriesName, schema);

    this.scaleFactors = scaleFactors;
    this.table = table;

    setFilter(filter);
  }

  /**
   * Returns a ScaleCursor that iterates over the input table.
   */
  @Override
  public TableCursor<BComplex> cursor()
  {
    // Each call opens a new cursor on the input table, so the scaled table can be read more than
    // once.
    return new ScaleCursor(this.getSchema(), this.table, this.scaleFactors, this.getFilter());
  }

}
