package com.tridium.obix.server;

import com.tridium.obix.naming.ObixTarget;
import com.tridium.obix.util.Obj;

import javax.baja.collection.BITable;
import javax.baja.collection.Column;
import javax.baja.collection.ColumnList;
import javax.baja.collection.TableCursor;
import javax.baja.naming.OrdTarget;
import javax.baja.obix.io.ObixEncoder;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIObject;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Invoking BObixCollectionAgent on an ITable will encode all
 * the records of the table in oBix.
 *
 */
public class BObixCollectionAgent
  extends BObixAgent
{

  // type info
  public Type getType()
  {
    return TYPE;
  }

  public static final Type TYPE = Sys.loadType(BObixCollectionAgent.class);

////////////////////////////////////////////////////////////////
// Encoding
////////////////////////////////////////////////////////////////


  /**
   * Encode table and return no encoding.
   */
  public boolean encode(OrdTarget target, ObixEncoder out)
    throws Exception
  {
    // Wrapping the encoder makes child references come out inline rather than as refs while the
    // table is written.
    ObixEncoder enc = new Encoder(out);

    // check if we are ITable
    Object o = target.get();
    if (o instanceof BITable)
      encodeTable(target, enc);

    // veto the default encoding
    enc.commit();
    // Always false, so the default encoding is vetoed even when the target is not a table and
    // nothing but the commit was written.
    return false;
  }

////////////////////////////////////////////////////////////////
// Table Encoders
////////////////////////////////////////////////////////////////

  /**
   * Encode the table.
   */
  protected void encodeTable(OrdTarget target, ObixEncoder out)
    throws Exception
  {
    BITable<BIObject> tbl = (BITable<BIObject>)target.get();

    // write out table object with correct name and href
    Obj obj = new Obj();
    obj.setName(out.getName());
    obj.setHref(out.getHref());
    obj.write(out, true);
    // Cleared after the table element so the row and cell elements written next do not carry the
    // table's href.
    out.setHref(null);

    // now each row in cursor order
    TableCursor<BIObject> c = tbl.cursor();
    try
    {
    // Facets come from the cursor context when one exists; otherwise cells are encoded with null
    // facets.
    BFacets f = null;
    if (c.getContext() != null)
      f = c.getContext().getFacets();

    ColumnList list = tbl.getColumns();
    int len = list.size();
    Column[] cols = list.list();

    while(c.next())
    {
      // Each row opens an unnamed element; reset clears the table's name and href before it is
      // written.
      obj.reset().write(out, true);
      for(int i=0; i<len; ++i)
      {
        out.setName(cols[i].getName());
        // Each cell is encoded under its column name, so column order in the output follows the
        // table's column list.
        out.encode(new ObixTarget(target, (BObject)c.cell(cols[i]).as(BObject.class), f));
      }
      obj.endElem(out);
    }
    }
    finally
    {
      c.close();
    }

    // Closes the outer table element opened with write(out, true).
    obj.reset().endElem(out);
  }

////////////////////////////////////////////////////////////////
// Encoder
////////////////////////////////////////////////////////////////

  /** 
   * Special encoder so references to children are inlined.
   */
  static class Encoder extends ObixEncoder
  {

    Encoder(ObixEncoder base) throws Exception
    {
      super(base);
    }

    protected void configChild(String parentHref, OrdTarget tgt)
    {
      super.configChild(parentHref, tgt);
      // Turns off ref output after the base configuration, so children are written in full.
      setRef(false);
    }
  }

}
