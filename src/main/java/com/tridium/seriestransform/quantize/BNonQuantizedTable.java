/*
 * Passes the rows of a wrapped table through unchanged while carrying a series name and schema
 * through the base series table. Both cursor and table facets are delegated straight to the
 * wrapped table, so no quantizing or filtering happens here.
 */
package com.tridium.seriestransform.quantize;

import javax.baja.collection.BITable;
import javax.baja.collection.TableCursor;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.seriestransform.BSeriesTransformTable;
import javax.baja.seriestransform.graph.BSeriesSchema;
import javax.baja.sys.BComplex;
import javax.baja.sys.BFacets;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

@NiagaraType
public class BNonQuantizedTable 
  extends BSeriesTransformTable
{
  //region Type
  @Override
  public Type getType() 
  { 
    return TYPE; 
  }

  public static final Type TYPE = Sys.loadType(BNonQuantizedTable.class);
  //endregion Type
  
  public BNonQuantizedTable() { }

  /**
   * cursor() and getTableFacets() both dereference table, so they need an instance built with this
   * constructor rather than the empty one.
   */
  public BNonQuantizedTable(String seriesName,
                            BSeriesSchema schema,
                            BITable<BComplex> table)
  {
    super(seriesName, schema);
    
    this.table = table;
  }
    
//region BITableOperations
  public TableCursor<BComplex> cursor() 
  { 
    return table.cursor(); 
  }
  
  @Override
  public BFacets getTableFacets() 
  { 
    return table.getTableFacets(); 
  }
//endregion BITableOperations
  
  private BITable<BComplex> table;
}
