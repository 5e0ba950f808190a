/*
 * Serves a series as a table whose rows are bucketed into intervals. The constructors keep the
 * interval, the source table and an optional row filter. Each cursor() call builds a new
 * QuantizationCursor from them, together with the schema held by the base class. That cursor does
 * the interval work, including any scan it needs to infer an interval from the data.
 */
package com.tridium.seriestransform.quantize;

import com.tridium.collection.BListTable;
import com.tridium.seriestransform.interval.BSeriesInterval;

import java.util.Arrays;

import javax.baja.collection.BITable;
import javax.baja.collection.TableCursor;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.nre.util.IFilter;
import javax.baja.seriestransform.BSeriesTransformTable;
import javax.baja.seriestransform.graph.BSeriesSchema;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

@NiagaraType
public class BQuantizationTable 
  extends BSeriesTransformTable
{  
  //region Type
  @Override
  public Type getType() 
  { 
    return TYPE; 
  }

  public static final Type TYPE = Sys.loadType(BQuantizationTable.class);
  //endregion
  
  //region Constructor
  public BQuantizationTable() 
  { 
    super(); 
  }
  
  public BQuantizationTable(String seriesName, 
                            BSeriesSchema schema, 
                            BSeriesInterval interval,
                            BComponent[] series)
  {
    // Wraps the component array in a list table so every constructor ends at the table-based one;
    // the raw cast is needed to pass it as a table of BComplex.
    this(seriesName, schema, interval, (BITable)new BListTable(Arrays.asList(series)));
  }
  
  public BQuantizationTable(String seriesName,
                            BSeriesSchema schema,
                            BSeriesInterval interval,
                            BITable<BComplex> series)
  {
    // A null filter means every record is offered to the cursor, which only tests the filter when
    // it is not null.
    this(seriesName, schema, interval, series, null);
  }
  
  public BQuantizationTable(String seriesName, 
                            BSeriesSchema schema, 
                            BSeriesInterval interval,
                            BITable<BComplex> series, 
                            IFilter filter)
  {
    super(seriesName, schema);
    
    this.interval = interval;
    this.table = series;
    
    // The filter is stored in the base class and read back through getFilter() each time a cursor
    // is made.
    setFilter(filter);
  }
  //endregion

  //region BITableOperations
  public TableCursor<BComplex> cursor()
  {
    // A fresh cursor is made on every call, so each traversal starts at the first row and sets up
    // its own interval again.
    return new QuantizationCursor<>(getSchema(), table, interval, getFilter());
  }
  //endregion
  
  private BSeriesInterval interval;  
  /**
   * Source rows, read directly by each cursor this table creates.
   */
  private BITable<BComplex> table;
}
