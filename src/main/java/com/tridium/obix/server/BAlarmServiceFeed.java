package com.tridium.obix.server;

import com.tridium.obix.util.ObixUtils;
import com.tridium.obix.util.Obj;

import javax.baja.alarm.BAlarmClass;
import javax.baja.alarm.BAlarmRecord;
import javax.baja.alarm.BAlarmService;
import javax.baja.collection.BITable;
import javax.baja.naming.BOrd;
import javax.baja.naming.OrdTarget;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.obix.io.BIObixEncodable;
import javax.baja.obix.io.BIObixWatchable;
import javax.baja.obix.io.ObixDecoder;
import javax.baja.obix.io.ObixEncoder;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponent;
import javax.baja.sys.BInteger;
import javax.baja.sys.BObject;
import javax.baja.sys.Clock;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.xml.XElem;

@NiagaraType
public class BAlarmServiceFeed 
  extends BObject 
  implements 
    BIObixEncodable, BIObixWatchable
{
////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////
  
  /**
   * Constructor.
   */
  public BAlarmServiceFeed()
  {
  }
  
  /**
   * Constructor.
   */
  public BAlarmServiceFeed(BAlarmService service)
  {
    this.service = service;
  }
  
  /**
   * Constructor.
   */
  public BAlarmServiceFeed(BAlarmClass ac)
  {
    this.alarmClass = ac;
    // The alarm class is assumed to sit directly under the alarm service; any other parent fails
    // this cast.
    this.service = (BAlarmService)ac.getParent();
  }

  /**
   * getType
   */
  public Type getType()
  {
    return TYPE;
  }
  public static final Type TYPE = Sys.loadType(BAlarmServiceFeed.class);

////////////////////////////////////////////////////////////////
// Read
////////////////////////////////////////////////////////////////  

  /**
   * Query alarms.
   */
  @Override
  public void encode(ObixEncoder out, Context cx)
  {
    // query operation
    Obj obj = new Obj();
    obj.initFeed(null, "obix:AlarmFilter", "obix:Alarm");
    obj.setHref(out.getHref());
    obj.write(out, false);
  }
  
////////////////////////////////////////////////////////////////
// Watch
////////////////////////////////////////////////////////////////
  
  /**
   * Watch init.
   */
  public void watchInit(XElem uri, OrdTarget target)
  {
    // The val attribute of the watch uri element becomes this feed's watch href.
    this.href = uri.get("val");
    this.target = target;
    try
    {
      XElem arg = ObixUtils.child("in", uri);
      if (arg != null)
      {
        ObixDecoder in = new ObixDecoder(arg, target);
        // A missing or undecodable filter is ignored, leaving limit, start and end null, which
        // means no limits.
        BComponent filter = (BComponent)in.decode();
        if (filter != null)
        {
          limit = (BInteger)filter.get("limit");
          start = (BAbsTime)filter.get("start");
          end = (BAbsTime)filter.get("end");
        }
      }
    }
    catch (Exception ignore) {}
  }
  
  /**
   * Get the uri to watch. This should be unique for each instance.
   */
  public String getWatchHref() { return href; }
  
  /**
   * Get the root target to resolve watch context off of.  It is
   * up to the BIObixWatchable to impose an ORD scheme if they
   * wish to access targets outside the current tree.
   */
  public OrdTarget getWatchTarget(Context cx) { return target; }

  /**
   * This method is called just before poll/refresh/changes is
   * invoked - it is called even if not changes are present in
   * the watch.  This method might be called several times after
   * init - it is called each time a web client polls.
   * This is called first for an oBIX Watch before Pull and Lease
   * Changes or Refresh calls are called. Must be thread safe.
   */
  public void watchCleanup()
  {
  }

  /**
   * Watch poll
   */
  public void watchChanges(ObixEncoder out, Context cx)
  {
    // initialize building uri
    Obj obj = new Obj().initFeed(null, "obix:AlarmFilter", "obix:Alarm");
    // The feed element is left open so alarm elements can be streamed inside it.
    obj.setHref(href).write(out, true);
    
    // begin stream, dumping previous elements
    out.commit();
    
    // level of indirection
    BOrd ord = BOrd.make(BAlarmServiceAgent.queryChanges(last, end, alarmClass));
    // last first becomes the current time so the next poll skips this window even when nothing
    // matched.
    last = Clock.time();
    
    // query
    BITable<BAlarmRecord> results = (BITable<BAlarmRecord>)ord.resolve(service).get();
    BAlarmServiceAgent.IterationResults iteration = BAlarmServiceAgent.iterateResults(limit, results, obj, out, cx);
    // When alarms were returned, last moves to the newest update seen, so the next poll starts
    // after it.
    if (iteration.last != null) last = iteration.last;
    
    // end stream w/ empty feed element, causing all previous to be dropped
    obj.initFeed(null, null, null).endElem(out);
  }
  
  /**
   * Watch poll with refresh.
   */
  public void watchRefresh(ObixEncoder out, Context cx)
  {
    // initialize building uri
    Obj obj = new Obj().initFeed(null, "obix:AlarmFilter", "obix:Alarm");
    obj.setHref(href).write(out, true);
    
    // begin stream, dumping previous elements
    out.commit();
    
    // level of indirection
    last = Clock.time();
    // Refresh filters on the watch's own start and end, not on last, so it resends all matching
    // open alarms.
    BOrd ord = BOrd.make(BAlarmServiceAgent.queryRefresh(start, end, alarmClass));
    last = Clock.time();
    
    // query
    BITable<BAlarmRecord> results = (BITable<BAlarmRecord>)ord.resolve(service).get();
    BAlarmServiceAgent.IterationResults iteration = BAlarmServiceAgent.iterateResults(limit, results, obj, out, cx);
    if (iteration.last != null) last = iteration.last;
    
    // end stream w/ empty feed element, causing all previous to be dropped
    obj.initFeed(null, null, null).endElem(out);
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////
  
  BAlarmService service;
  BAlarmClass alarmClass;
  String href;
  OrdTarget target;
  BAbsTime last;

  // filter args
  BInteger limit;
  BAbsTime start;
  BAbsTime end;
}
