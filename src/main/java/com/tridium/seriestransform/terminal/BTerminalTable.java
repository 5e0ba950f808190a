/*
 * Wraps an upstream table under a terminal node's series name and schema. Rows are read through a
 * TerminalCursor over the wrapped table, and table facets come from the wrapped table.
 */
package com.tridium.seriestransform.terminal;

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
public class BTerminalTable
  extends BSeriesTransformTable
{


//////////////////////////////////////////////////////////////////
// Type
//////////////////////////////////////////////////////////////////
  
  @Override 
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BTerminalTable.class);

  /**
   * The wrapped table is set only by the four-argument constructor. cursor() and getTableFacets()
   * rely on it being set.
   */
  private BITable<BComplex> collection;


  public BTerminalTable()
  {
  }


  public BTerminalTable(String seriesName,
                        BSeriesSchema schema,
                        BTerminalNode parentNode,
                        BITable<BComplex> table)
  {
    super(seriesName, schema);
    // The parentNode argument is accepted but not stored.
    collection = table;
  }

  public TableCursor<BComplex> cursor()
  {
    return new TerminalCursor(getSchema(), collection);
  }

  public BFacets getTableFacets()
  {
    return collection.getTableFacets();
  }
}
