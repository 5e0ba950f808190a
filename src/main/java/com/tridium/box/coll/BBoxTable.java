/*
 * Wraps a JSON object as a Niagara simple value that also declares itself a table. BJsonSimple's
 * decoding calls make to build each instance. The table methods here all throw
 * UnsupportedOperationException, so only the JSON payload is usable.
 */
package com.tridium.box.coll;

import com.tridium.box.json.BJsonSimple;
import com.tridium.json.JSONObject;

import javax.baja.collection.BITable;
import javax.baja.collection.ColumnList;
import javax.baja.collection.TableCursor;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BBoxTable
 */
@NiagaraType
public final class BBoxTable extends BJsonSimple implements BITable<BIObject>
{

  public final static BBoxTable DEFAULT = new BBoxTable(new JSONObject());

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBoxTable.class);

  protected BBoxTable(JSONObject data)
  {
    super(data);
  }

  @Override
  public BBoxTable make(JSONObject d)
  {
    // An empty object maps to the shared DEFAULT rather than to a new wrapper.
    if (d.length() == 0)
      return DEFAULT;

    return new BBoxTable(d);
  }

  @Override
  public TableCursor<BIObject> cursor()
  {
    // Callers that iterate this as a table get an exception here, not an empty cursor.
    throw new UnsupportedOperationException();
  }

  @Override
  public ColumnList getColumns()
  {
    throw new UnsupportedOperationException();
  }

  @Override
  public BFacets getTableFacets()
  {
    throw new UnsupportedOperationException();
  }

}
