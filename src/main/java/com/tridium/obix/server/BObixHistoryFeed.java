/*
 * Streams a history's records to an oBIX watch as a feed. watchInit must run first: it stores the
 * watch href and target and decodes the optional filter into limit, start, end and the cursor
 * `last`. watchRefresh replays the whole original start to end range. watchChanges only queries
 * records after `last`. Both send records through BObixHistoryAgent.iterateQueryResults and then
 * move `last` forward, so every refresh resets where the next change poll begins. encode writes
 * only the feed descriptor, not any records.
 */
package com.tridium.obix.server;

import com.tridium.obix.util.ContextWrapper;
import com.tridium.obix.util.ObixUtils;
import com.tridium.obix.util.Obj;

import javax.baja.collection.BITable;
import javax.baja.history.BHistoryRecord;
import javax.baja.history.BHistorySpace;
import javax.baja.history.BIHistory;
import javax.baja.history.HistorySpaceConnection;
import javax.baja.naming.OrdTarget;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.obix.io.BIObixEncodable;
import javax.baja.obix.io.BIObixWatchable;
import javax.baja.obix.io.ObixDecoder;
import javax.baja.obix.io.ObixEncoder;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BInteger;
import javax.baja.sys.BObject;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Clock;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.timezone.BTimeZone;
import javax.baja.xml.XElem;

/**
 * This is the implementation for feed (watch) operations on a history.
 *
 */
@NiagaraType
public class BObixHistoryFeed
  extends BObject
  implements BIObixEncodable, BIObixWatchable
{
////////////////////////////////////////////////////////////////
// Construction
////////////////////////////////////////////////////////////////

  public BObixHistoryFeed(BIHistory history)
  {
    // The history is fixed for the life of the feed; all queries and config lookups go through it.
    this.history = history;
  }

////////////////////////////////////////////////////////////////
// BIObixEncodable
////////////////////////////////////////////////////////////////

  @Override
  public void encode(ObixEncoder out, Context cx)
  {
    Obj obj = new Obj();
    // The descriptor names the filter contract as input and the record contract as output.
    obj.initFeed("feed", "obix:HistoryFilter", "obix:HistoryRecord");
    obj.setHref(out.getHref());
    obj.write(out, false);
  }

////////////////////////////////////////////////////////////////
// BIObixWatchable
////////////////////////////////////////////////////////////////

  @Override
  public String getWatchHref() { return href; }

  @Override
  public OrdTarget getWatchTarget(Context cx) { return target; }

  @Override
  public void watchCleanup()
  {
  }

  @Override
  public void watchInit(XElem uri, OrdTarget target) // uri addr
  {
    // The href is kept so that each later watch response is tagged with the same address.
    this.href = uri.get("val");
    this.target = target;
    
    try
    {
      // The filter arrives as an "in" child of the watch element; without it limit, start and end
      // stay null.
      XElem arg = ObixUtils.child("in", uri);
      if (arg != null)
      {
        ObixDecoder in = new ObixDecoder(arg, target);
        BComponent filter = (BComponent)in.decode();
        if (filter != null)
        {
          limit = (BInteger)filter.get("limit");
          start = (BAbsTime)filter.get("start");
          // The cursor starts at the filter start, so the first watchChanges begins one
          // millisecond after it.
          last = start;
          end = (BAbsTime)filter.get("end");
        }
      }      
    }
    catch (Exception err) {}
  }

  @Override
  public void watchChanges(ObixEncoder out, Context cx)
  {
    // The history's value facets are added to the context so that values are encoded with their
    // units and precision.
    BFacets valueFacets = (BFacets)history.getConfig().get("valueFacets");
    if (valueFacets != null)
    {
      ContextWrapper w = new ContextWrapper(cx);
      w.addFacets(valueFacets);
      cx = w;
    }
    // The time is taken before the query runs; it becomes the new cursor when the query returns no
    // records.
    BAbsTime now = Clock.time();    

    // determine time range from just after the last refresh to the end
    // note we could be more efficient and look at the 
    // last record time for when data was really last added
    // versus the timestamp of the last watchRefresh
    
    try(
      HistorySpaceConnection conn = ((BHistorySpace)history.getSpace()).getConnection(null);
    )
    {      
      // The query starts one millisecond after `last`. For example, with last at 10:00:00.000 it
      // starts at 10:00:00.001, so the record already sent at exactly 10:00:00.000 is not sent
      // again.
      @SuppressWarnings("unchecked")
      BITable<BHistoryRecord> results = conn.timeQuery(history, last.add(ONE_MILLI), end); 

      // iterate
  
      OrdTarget base = history.getOrdInSession().resolve(null, cx);
      out.setName(null);
      out.setHref(href);
      out.setEncodeIs(true);
      BTimeZone tz = history.getConfig().getTimeZone();
      BObixHistoryAgent.QueryResults res = BObixHistoryAgent.iterateQueryResults(out, results, limit, base, valueFacets, tz);
      
      // If nothing was returned, the cursor jumps to the captured time. Otherwise it moves to the
      // newest record sent, which may be earlier than the end if the limit cut the list short.
      if (res.last == null)
      {
        last = now;
      }
      else
      {
        last = res.last.getTimestamp();
      }
    }
  }

  @Override
  public void watchRefresh(ObixEncoder out, Context cx)
  {
    BFacets valueFacets = (BFacets)history.getConfig().get("valueFacets");
    if (valueFacets != null)
    {
      ContextWrapper w = new ContextWrapper(cx);
      w.addFacets(valueFacets);
      cx = w;
    }
    BAbsTime now = Clock.time();

    // iterate using the original filter
    
    try(
      HistorySpaceConnection conn = ((BHistorySpace)history.getSpace()).getConnection(null);
    )
    {      
      // Unlike watchChanges, this uses the stored start rather than the cursor, so all matching
      // records are sent again.
      @SuppressWarnings("unchecked")
      BITable<BHistoryRecord> results = conn.timeQuery(history, start, end); 

      // iterate
      
      OrdTarget base = history.getOrdInSession().resolve(null, cx);
      out.setName(null);
      out.setHref(href);
      out.setEncodeIs(true);
      BTimeZone tz = history.getConfig().getTimeZone();
      BObixHistoryAgent.QueryResults res = BObixHistoryAgent.iterateQueryResults(out, results, limit, base, valueFacets, tz);
      
      if (res.last == null)
      {
        last = now;
      }
      else
      {
        // A refresh also moves the cursor, so the next watchChanges only reports records after
        // those just sent.
        last = res.last.getTimestamp();
      }
    }
  }

////////////////////////////////////////////////////////////////
// Attribute
////////////////////////////////////////////////////////////////
  
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BObixHistoryFeed.class);
  
  BAbsTime end;
  String href;
  /**
   * This is the cursor shared by both watch methods, holding the timestamp of the last record
   * delivered.
   */
  BAbsTime last;
  BInteger limit;
  BIHistory history;
  BAbsTime start;
  OrdTarget target;
  
  /**
   * This is the one-millisecond step added to the cursor so that the query bound excludes the
   * record already sent.
   */
  private static final BRelTime ONE_MILLI = BRelTime.make(1L);  
  
}
