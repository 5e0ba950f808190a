/*
 * Exposes a history's rollup as an oBIX operation. encode describes the op with its input and
 * output contracts. invoke reads an optional filter, writes the output header, time-queries the
 * history and rolls records up by the interval, then streams them through BObixHistoryAgent and
 * closes with count, start and end. invoke reads the history field set by the one-argument
 * constructor.
 */
package com.tridium.obix.server;

import com.tridium.history.rollup.BHistoryRollup;
import com.tridium.history.rollup.BHistoryRollupRecord;
import com.tridium.obix.util.Obj;

import javax.baja.collection.BITable;
import javax.baja.history.BHistoryRecord;
import javax.baja.history.BHistorySpace;
import javax.baja.history.BIHistory;
import javax.baja.history.HistorySpaceConnection;
import javax.baja.naming.OrdTarget;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.obix.io.BIObixEncodable;
import javax.baja.obix.io.BIObixInvocable;
import javax.baja.obix.io.ObixDecoder;
import javax.baja.obix.io.ObixEncoder;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponent;
import javax.baja.sys.BInteger;
import javax.baja.sys.BObject;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * This is the implementation for rollup operations on a history.
 *
 */
@NiagaraType
public class BObixHistoryRollup
  extends BObject
  implements BIObixEncodable, BIObixInvocable
{
////////////////////////////////////////////////////////////////
// Construction
////////////////////////////////////////////////////////////////
  
  public BObixHistoryRollup()
  {
  }

  /**
   * Stores the history that invoke queries and resolves its base ord from.
   */
  public BObixHistoryRollup(BIHistory history)
  {
    this.history = history;
  }
  
////////////////////////////////////////////////////////////////
// BIObixEncodable
////////////////////////////////////////////////////////////////
  
  @Override
  public void encode(ObixEncoder out, Context cx)
  {
    Obj obj = new Obj();
    obj.initOp("rollup", "obix:HistoryRollupIn", "obix:HistoryRollupOut");
    obj.setHref(out.getHref());
    obj.write(out, false);
  }

////////////////////////////////////////////////////////////////
// BIObixInvocable
////////////////////////////////////////////////////////////////
  
  @Override
  public void invoke(ObixDecoder in, ObixEncoder out)
  {
    BRelTime interval = null;
    // limit defaults to BInteger.MAX when no filter is sent; start, end and interval stay null and
    // are passed as is to the query and rollup.
    BInteger limit = BInteger.MAX;
    BAbsTime start = null;
    BAbsTime end = null;
    
    try
    {
      BComponent filter = (BComponent)in.decode();
      if (filter != null)
      {
        limit = (BInteger)filter.get("limit");
        start = (BAbsTime)filter.get("start");
        end = (BAbsTime)filter.get("end");
        interval = (BRelTime)filter.get("interval");
      }
    }
    catch (Exception x)
    {
      // Any decode or cast failure, such as a filter slot of the wrong type, surfaces here before
      // anything is written to out.
      throw new IllegalArgumentException("Invalid rollup input", x);
    }
    
    Obj obj = new Obj().setIs("obix:HistoryRollupOut");
    obj.setHref(out.getHref());
    // The outer object and the data list are opened (true) and committed before querying, so
    // records stream into the open list. The endElem calls below close the list first, then the
    // outer object.
    obj.write(out, true);
    obj.initList("data", "obix:HistoryRollupRecord").write(out, true);    
    out.commit();

    try(
      HistorySpaceConnection conn = ((BHistorySpace)history.getSpace()).getConnection(null);
    )
    {
      @SuppressWarnings("unchecked")
      BITable<BHistoryRecord> results = conn.timeQuery(history, start, end); 
      // The cast through BITable<?> retypes the rollup table to its record type.
      BITable<BHistoryRollupRecord> rollupResults = (BITable<BHistoryRollupRecord>)(BITable<?>)BHistoryRollup.rollup(results, interval);
  
      // iterate
      
      OrdTarget base = history.getOrdInSession().resolve(null, in);
      BObixHistoryAgent.RollupResults res = BObixHistoryAgent.iterateRollupResults(out, rollupResults, limit, base);
      
      obj.initList(null, null).endElem(out);
      obj.initInt("count", res.count).write(out, false);
      // start comes from the first rollup record, else the requested start, else it is omitted.
      // With no records and a filter start, the filter start is echoed back. end likewise uses the
      // last record's end timestamp.
      if (res.first != null) obj.initAbstime("start", res.first.getTimestamp()).write(out, false);
      else
      if (start != null) obj.initAbstime("start", start).write(out, false);

      if (res.last != null) obj.initAbstime("end", res.last.getEndTimestamp()).write(out, false);
      else
      if (end != null) obj.initAbstime("end", end).write(out, false);
  
      // reset lets the shared Obj close the outer HistoryRollupOut element opened above.
      obj.reset().endElem(out);
    }
  }
  
////////////////////////////////////////////////////////////////
// Attribute 
////////////////////////////////////////////////////////////////
  
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BObixHistoryRollup.class);

  BIHistory history;


}
