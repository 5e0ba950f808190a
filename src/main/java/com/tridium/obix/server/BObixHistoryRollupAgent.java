/*
 * Encodes one rollup bucket as an unnamed obj with start, end, count, min, max, avg and sum
 * children, in that order. No href or is-contract is written, because rows appear inside a list
 * typed obix:HistoryRollupRecord.
 */
package com.tridium.obix.server;

import com.tridium.history.rollup.BHistoryRollupRecord;
import com.tridium.obix.util.Obj;

import javax.baja.naming.OrdTarget;
import javax.baja.obix.io.ObixEncoder;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BObixHistoryRollupAgent
  extends BObixAgent
{

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BObixHistoryRollupAgent.class);  
  
////////////////////////////////////////////////////////////////
// Encoding
////////////////////////////////////////////////////////////////
  
  @Override
  public boolean encode(OrdTarget target, ObixEncoder out)
    throws Exception
  {
    BHistoryRollupRecord rec = (BHistoryRollupRecord)target.get();
    Obj obj = new Obj();
    // The bare obj opens the element, and each child is then written closed and self-contained.
    obj.write(out, true);
    obj.initAbstime("start", rec.getTimestamp()).write(out, false);
    obj.initAbstime("end", rec.getEndTimestamp()).write(out, false);
    obj.initInt("count", rec.getCount()).write(out, false);
    obj.initReal("min", rec.getMin()).write(out, false);
    obj.initReal("max", rec.getMax()).write(out, false);
    obj.initReal("avg", rec.getAvg()).write(out, false);
    obj.initReal("sum", rec.getSum()).write(out, false);
    // The reset clears the last child's settings so that endElem closes the outer obj.
    obj.reset().endElem(out);
    return false;
  }
  
}
