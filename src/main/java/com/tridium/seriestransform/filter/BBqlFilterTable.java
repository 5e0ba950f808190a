/*
 * Table that BBqlFilterNode produces for one source series: it carries the node's name and schema,
 * and each cursor call returns a new BqlFilterCursor that passes on only the source records the
 * node accepts.
 */
package com.tridium.seriestransform.filter;

import javax.baja.collection.BITable;
import javax.baja.collection.TableCursor;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.seriestransform.BSeriesTransformTable;
import javax.baja.seriestransform.graph.BSeriesSchema;
import javax.baja.sys.BComplex;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

@NiagaraType
public class BBqlFilterTable
  extends BSeriesTransformTable
{

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////
  
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType( BBqlFilterTable.class );

  /**
   * This constructor leaves table and node null; cursor needs the four-argument form.
   */
  public BBqlFilterTable()
  {
  }

  public BBqlFilterTable(String seriesName, BSeriesSchema schema, BBqlFilterNode parentNode, BITable<BComplex> table)
  {
    super(seriesName, schema);

    this.table = table;
    this.node = parentNode;
  }

  @Override
  public TableCursor<BComplex> cursor()
  {
    return new BqlFilterCursor(node, table);
  }

  private BITable<BComplex> table;
  private BBqlFilterNode node;
}
