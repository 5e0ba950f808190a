/*
 * Encodes a single history record as an obix:HistoryRecord with a timestamp and value children
 * that depend on the record's class. The timestamp uses the target's "TimeZone" facet when present
 * and the local zone otherwise. Trend records give one value encoded from their value property.
 * Audit records give operation, a targetSlot ref, oldValue, value and userName. Any other record
 * gives a string value. In contract mode every value and ref href is cleared so that only the
 * structure is written, which is how the query classes build their #RecordDef.
 */
package com.tridium.obix.server;

import com.tridium.history.audit.BAuditRecord;
import com.tridium.obix.util.ObixUtils;
import com.tridium.obix.util.Obj;

import javax.baja.history.BHistoryRecord;
import javax.baja.history.BTrendRecord;
import javax.baja.naming.OrdTarget;
import javax.baja.obix.io.ObixEncoder;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BFacets;
import javax.baja.sys.BSimple;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.timezone.BTimeZone;

public class BObixHistoryRecordAgent
  extends BObixStatusAgent
{

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BObixHistoryRecordAgent.class);  

////////////////////////////////////////////////////////////////
// Encoding
////////////////////////////////////////////////////////////////
  
  @Override
  public boolean encode(OrdTarget target, ObixEncoder out)
    throws Exception
  {
    BHistoryRecord rec = (BHistoryRecord)target.get();
    BFacets f = target.getFacets();
    BTimeZone tz = BTimeZone.getLocal();
    if(f != null)
    {
      BTimeZone tzf = (BTimeZone)f.getFacet("TimeZone");
      if(tzf != null) tz = tzf;
    }

    Obj obj = new Obj();
    obj.setHref(out.getHref());
    // The is-contract is only added when the caller asks for it, as the #RecordDef write does, and
    // not on each streamed row.
    if (out.getEncodeIs()) obj.setIs("obix:HistoryRecord");
    obj.write(out, true);
    obj.initAbstime("timestamp", BAbsTime.make(rec.getTimestamp(), tz));

    boolean isContract = out.isContract();
    if (isContract) obj.setVal(null);
    obj.write(out, false);

    if (rec instanceof BTrendRecord)
    {
      BTrendRecord trec = (BTrendRecord)rec;
      // The value slot is named by the record itself and encoded as a simple value, so its obix
      // element type follows the value's type.
      BSimple val = trec.get(trec.getValueProperty()).asSimple();
      ObixUtils.encodeSimple(out, obj.reset(), val, target);
      obj.setName("value");
      if (isContract) obj.setVal(null);
      obj.write(out, false);
    }
    else if(rec instanceof BAuditRecord)
    {
      BAuditRecord arec = (BAuditRecord)rec;
      writeAuditRecordPart(obj, out, "operation", arec.getOperation(), isContract);
      // The ref is built from the audit target and slot name. For example, target "/a/b" and slot
      // "out" give href "/obix/config/a/b/out".
      writeAuditRecordRef(obj, out, "targetSlot", arec.getTarget() + "/" + arec.getSlotName(), isContract);
      writeAuditRecordPart(obj, out, "oldValue", arec.getOldValue(), isContract);
      writeAuditRecordPart(obj, out, "value", arec.getValue(), isContract);
      writeAuditRecordPart(obj, out, "userName", arec.getUserName(), isContract);
    }
    else
    {
      obj.initStr("value", rec.toString(target));
      if (out.isContract()) obj.setVal(null);
      obj.write(out, false);
    }

    obj.reset().endElem(out);
    // This returns false, as BObixHistoryRollupAgent's encode also does.
    return false;
  }

  private void writeAuditRecordRef(Obj obj, ObixEncoder out, String name, String val, boolean contract)
  {
    obj.initRef(name, "/obix/config" + val);
    // In contract mode the href is dropped, so the definition shows a ref without pointing at a
    // specific slot.
    if (contract) obj.setHref(null);
    obj.write(out, false);
  }

  private void writeAuditRecordPart(Obj obj, ObixEncoder  out, String name, String val, boolean contract)
  {
    obj.initStr(name, val);
    if (contract) obj.setVal(null);
    obj.write(out, false);
  }

}
