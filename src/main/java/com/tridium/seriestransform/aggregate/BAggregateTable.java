/*
 * Table of a combined series whose rows are computed on demand. The source tables and function
 * mappings are stored, and every call to cursor builds a new AggregateCursor over them, so each
 * iteration reads the sources again from the start.
 */
package com.tridium.seriestransform.aggregate;

import com.tridium.seriestransform.functions.BFunctionMapping;

import java.util.Map;

import javax.baja.collection.TableCursor;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.nre.util.IFilter;
import javax.baja.seriestransform.BSeriesTransformTable;
import javax.baja.seriestransform.graph.BSeriesSchema;
import javax.baja.sys.BComplex;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Table whose cursor aggregates the records of several series tables.
 */
@NiagaraType
public class BAggregateTable
  extends BSeriesTransformTable
{

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }

  public static final Type TYPE = Sys.loadType(BAggregateTable.class);

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  public BAggregateTable()
  {
    //Empty Constructor
  }

  public BAggregateTable(String seriesName,
                         BSeriesSchema schema,
                         Map<String, BSeriesTransformTable> tables,
                         BFunctionMapping[] functions)
  {
    // Delegates with a null filter.
    this(seriesName, schema, tables, functions, null);
  }

  public BAggregateTable(String seriesName,
                         BSeriesSchema schema,
                         Map<String, BSeriesTransformTable> tables,
                         BFunctionMapping[] functions,
                         IFilter filter)
  {
    super(seriesName, schema);

    // The map is kept as given, not copied, so its entries are read again each time cursor is
    // called.
    this.collections = tables;
    this.functions = functions;

    this.setFilter(filter);
  }

////////////////////////////////////////////////////////////////
// Table
////////////////////////////////////////////////////////////////

  @Override
  public TableCursor<BComplex> cursor()
  {
    // Each call opens a new cursor on every source table, and the stored filter is passed along to
    // it.
    return new AggregateCursor(getSchema(), functions, collections, getFilter());
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  private Map<String, BSeriesTransformTable> collections;
  private BFunctionMapping[] functions;
  
}
