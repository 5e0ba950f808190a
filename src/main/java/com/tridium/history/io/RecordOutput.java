/*
 * Builds column specs either from a config's sample record properties or from a table's columns.
 * The header written in `doWriteHeader` has the layout that `RecordInput.doReadHeader` decodes.
 * Each record body is written by the record itself.
 */
package com.tridium.history.io;

import com.tridium.history.collection.ColumnSpec;

import java.io.DataOutput;
import java.io.IOException;

import javax.baja.collection.BITable;
import javax.baja.collection.Column;
import javax.baja.collection.ColumnList;
import javax.baja.history.BHistoryConfig;
import javax.baja.history.BHistoryRecord;
import javax.baja.sys.BFacets;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Type;

/**
 * Writes history records, preceded by a header holding the table
 * facets and the ColumnSpecs of the record columns.
 */
public class RecordOutput extends HistoryOutput
{

  public RecordOutput(DataOutput out)
  {
    super(out);
  }

  /**
   * Table facets stay null here, so the header records `BFacets.NULL`.
   */
  public RecordOutput(BHistoryConfig cfg, DataOutput out, Context cx)
  {
    super(out);
    specs = getColumnSpecs(cfg, cx);
  }

  public RecordOutput(BITable<?> table, DataOutput out, Context cx)
  {  
    super(out);
    tableFacets = table.getTableFacets();
    specs = getColumnSpecs(table, cx);
  }


  /**
   * An explicit record type lets `close` write a valid header even when no records were written.
   */
  public RecordOutput(BITable<?> table, Type recType, DataOutput out, Context cx)
  {  
    super(recType, out);
    tableFacets = table.getTableFacets();
    specs = getColumnSpecs(table, cx);
  }

  /////////////////////////////////////////////////////////////
  // Write Record Header
  /////////////////////////////////////////////////////////////

  protected void doWriteHeader(DataOutput out) throws IOException
  {
    // Null facets are written as `BFacets.NULL`, so the reader always finds a facets value.
    if (tableFacets == null)
      BFacets.NULL.encode(out);
    else
      tableFacets.encode(out);
    if (specs == null)
    {
      // A false flag tells the reader that no column specs follow.
      out.writeBoolean(false);
      return;
    }
    else
      out.writeBoolean(true);

    out.writeInt(specs.length);
    for(int i=0; i<specs.length; ++i)
      specs[i].write(out);
  }

  /////////////////////////////////////////////////////////////
  // Write Record
  /////////////////////////////////////////////////////////////

  protected void doWrite(DataOutput out, BObject o)
    throws IOException
  {
    ((BHistoryRecord)o).write(out);
  }

/////////////////////////////////////////////////////////////
// Methods
/////////////////////////////////////////////////////////////

  public static ColumnSpec[] getColumnSpecs(BHistoryConfig cfg, Context cx)
  {
    // A sample record from the config defines the columns: one spec per property, in property
    // order.
    BHistoryRecord rec = cfg.makeRecord();
    Property[] props = rec.getPropertiesArray();

    ColumnSpec[] list = new ColumnSpec[props.length];
    for(int i=0; i<props.length; ++i)
    {
      Property prop = props[i];
      BFacets facets = cfg.getSlotFacets(prop);
      BFacets moreFacets = null;
      // Optional extra facets come from a config property named after the column, for example
      // "value" gives "valueFacets". A missing property or a failed lookup leaves them null.
      try { moreFacets = (BFacets)cfg.get(prop.getName() + "Facets"); } catch(Exception e) { }
      // Combines the slot facets with any extra facets into a single set for the column.
      facets = BFacets.make(facets, moreFacets);
      list[i] = new ColumnSpec(prop.getName(), prop.getDefaultDisplayName(cx), facets);
    }      
    return list;
  }

  public static ColumnSpec[] getColumnSpecs(BITable<?> table, Context cx)
  {
    ColumnList columns = table.getColumns();
    int colCount = columns.size();
    ColumnSpec[] list = new ColumnSpec[colCount];
    for(int i=0; i<colCount; ++i)
    {
      Column col = columns.get(i);
      BFacets facets = col.getFacets();
      // Null column facets become `BFacets.NULL`, so every spec carries a facets value.
      if (facets == null) facets = BFacets.NULL;
      
      list[i] = new ColumnSpec(col.getName(), col.getDisplayName(cx), facets);
    }      
    return list;
  }

/////////////////////////////////////////////////////////////
// Attributes
/////////////////////////////////////////////////////////////

  private BFacets    tableFacets;
  /**
   * Stays null when built from a stream alone, so the header then has no column specs.
   */
  private ColumnSpec[] specs;

}
