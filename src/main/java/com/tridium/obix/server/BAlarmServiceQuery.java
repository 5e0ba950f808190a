/*
 * Serves the oBIX alarm query operation for a whole alarm service or for one alarm class. encode
 * only advertises the operation at the current href. invoke decodes an optional filter, builds an
 * open-alarms query with BAlarmServiceAgent.queryRefresh and streams each matching record into a
 * "data" list through iterateResults. It then appends the count and start and end times. The
 * service and class come from the constructors; the no-arg constructor leaves both null.
 */
package com.tridium.obix.server;

import com.tridium.obix.util.Obj;

import javax.baja.alarm.BAlarmClass;
import javax.baja.alarm.BAlarmRecord;
import javax.baja.alarm.BAlarmService;
import javax.baja.collection.BITable;
import javax.baja.naming.BOrd;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.obix.io.BIObixEncodable;
import javax.baja.obix.io.BIObixInvocable;
import javax.baja.obix.io.ObixDecoder;
import javax.baja.obix.io.ObixEncoder;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponent;
import javax.baja.sys.BInteger;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

@NiagaraType
public class BAlarmServiceQuery 
  extends BObject 
  implements 
    BIObixEncodable, BIObixInvocable
{
////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////
  
  /**
   * Constructor.
   */
  public BAlarmServiceQuery()
  {
  }
  
  /**
   * Constructor.
   */
  public BAlarmServiceQuery(BAlarmService service)
  {
    this.service = service;
  }
  
  /**
   * Constructor.
   */
  public BAlarmServiceQuery(BAlarmClass ac)
  {
    alarmClass = ac;
    // Assumes the alarm class sits directly under the alarm service; any other parent makes this
    // cast throw.
    service = (BAlarmService)ac.getParent();
  }

  /**
   * getType
   */
  public Type getType()
  {
    return TYPE;
  }
  public static final Type TYPE = Sys.loadType(BAlarmServiceQuery.class);

////////////////////////////////////////////////////////////////
// Read
////////////////////////////////////////////////////////////////  

  /**
   * Query alarms.
   */
  public void encode(ObixEncoder out, Context cx)
  {
    // query operation
    Obj obj = new Obj();
    obj.initOp("query", "obix:AlarmFilter", "obix:AlarmQueryOut");
    obj.setHref(out.getHref());
    obj.write(out, false);
  }
  
////////////////////////////////////////////////////////////////
// Invoke
////////////////////////////////////////////////////////////////
   
  /**
   * Query alarms.
   */
  public void invoke(ObixDecoder in, ObixEncoder out)
  {
    // read in optional filter args
    BInteger limit = null;
    BAbsTime start = null;
    BAbsTime end = null;
    try
    {
      // If decoding fails or the input is not a component, all three filter values stay null, so
      // the query is unfiltered and unlimited.
      BComponent filter = (BComponent)in.decode();
      if (filter != null)
      {
        limit = (BInteger)filter.get("limit");
        start = (BAbsTime)filter.get("start");
        end = (BAbsTime)filter.get("end");
      }
    }
    catch (Exception ignore) {}

    // initialize building uri
    Obj obj = new Obj().setIs("obix:AlarmQueryOut");
    // The outer AlarmQueryOut element and the data list are opened and committed before any record
    // is encoded, so records can stream to the wire one at a time.
    obj.write(out, true);
    obj.initList("data", "obix:Alarm").write(out, true);
    out.commit();
    
    // level of indirection
    BOrd ord = BOrd.make(BAlarmServiceAgent.queryRefresh(start, end, alarmClass));
    
    // query
    BITable<BAlarmRecord> results = (BITable<BAlarmRecord>)ord.resolve(service).get();
    BAlarmServiceAgent.IterationResults iteration = BAlarmServiceAgent.iterateResults(limit, results, obj, out, in);
    
    // end stream and output filter stats
    obj.initList(null, null).endElem(out);
    // The count covers only the records encoded, so it is capped by the limit and may be less than
    // the number of matches.
    obj.initInt("count", iteration.count).write(out, false);
    // The first record's lastUpdate is preferred; only when no record matched is the filter's own
    // start echoed back, e.g. an empty result with a start filter returns that start.
    if (iteration.first != null)
      obj.initAbstime("start", iteration.first).write(out, false);
    else if (start != null)
      obj.initAbstime("start", start).write(out, false);
    // iteration.last is the latest lastUpdate among the encoded records, so an empty result falls
    // back to the filter end.
    if (iteration.last != null)
      obj.initAbstime("end", iteration.last).write(out, false);
    else if (end != null)
      obj.initAbstime("end", end).write(out, false);
    // Closes the AlarmQueryOut element opened before streaming began.
    obj.reset().endElem(out);
  }
  
////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////
  
  BAlarmService service;
  BAlarmClass alarmClass;

}
