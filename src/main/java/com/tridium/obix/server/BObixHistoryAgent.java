/*
 * Adds history-specific children to the default oBix encoding of a history: the record count, the
 * first and last timestamps, hrefs for the query, rollup, feed and append operations, and ref
 * links to preset time windows. The time windows are computed in the history's own time zone.
 * processAttr adds obix:History to the object's "is" contract. The static iterate methods stream
 * query or rollup table records to an encoder up to a limit, and return the count plus copies of
 * the first and latest records so callers can write a summary.
 */
package com.tridium.obix.server;

import com.tridium.history.rollup.BHistoryRollupRecord;
import com.tridium.obix.naming.ObixTarget;
import com.tridium.obix.util.ObixUtils;
import com.tridium.obix.util.Obj;

import javax.baja.collection.BITable;
import javax.baja.history.BHistoryRecord;
import javax.baja.history.BHistorySpace;
import javax.baja.history.BIHistory;
import javax.baja.history.HistorySpaceConnection;
import javax.baja.naming.OrdTarget;
import javax.baja.nre.annotations.AgentOn;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.obix.io.BIObixAgent;
import javax.baja.obix.io.ObixEncoder;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BFacets;
import javax.baja.sys.BInteger;
import javax.baja.sys.BMonth;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BTime;
import javax.baja.sys.BWeekday;
import javax.baja.sys.Cursor;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.timezone.BTimeZone;

/**
 * All BIHistory implementations get this oBix agent 
 * to aid in query.  The encoding contains the "count", "start" 
 * (timestamp of first record), "end" (timestamp of last record),
 * the history operations and links to common query time ranges.
 *
 */
@NiagaraType(agent = @AgentOn(types = "history:IHistory", requiredPermissions = "r"))
public class BObixHistoryAgent
  extends BObixAgent
{
   
  // type info
  public Type getType()
  {
    return TYPE;
  }

  public static final Type TYPE = Sys.loadType(BObixHistoryAgent.class);

////////////////////////////////////////////////////////////////
// Agent Hooks
////////////////////////////////////////////////////////////////

  public void encodeFinishing()
    throws Exception
  {
    // The base agent's finishing step runs before any of the history-specific children below are
    // written.
    super.encodeFinishing();

    
    // Get target and encoder
    BIHistory history = (BIHistory)getTarget().get();
    ObixEncoder out   = getEncoder();
    // The history's href is read once here, and every operation href below is derived from it with
    // getChildHref.
    String href       = out.getHref();
    
    // TimeZone
    BTimeZone tz = history.getConfig().getTimeZone();
    
   
    // One Obj is reinitialised and rewritten for each child. Elements written with false are never
    // closed with endElem, unlike the open elements written with true elsewhere.
    Obj obj = new Obj();
    
    // basic fields
        
    HistorySpaceConnection conn = ((BHistorySpace)history.getSpace()).getConnection(null);
    // The count, start and end all come from this one connection, and the finally block closes it
    // even if a lookup throws.
    try
    {
      obj.initInt("count", conn.getRecordCount(history));
      obj.write(out, false);
      
      // The raw first timestamp is shifted into the history's time zone before formatting, and the
      // zone id is attached as the tz attribute.
      obj.initAbstime("start", ObixUtils.dateTime(BAbsTime.make(conn.getFirstTimestamp(history), tz))).setTz(tz.getId());
      obj.write(out, false);
      
      obj.initAbstime("end", ObixUtils.dateTime(BAbsTime.make(conn.getLastTimestamp(history), tz))).setTz(tz.getId());
      obj.write(out, false);
    }
    finally
    {
      if (conn != null)
        conn.close();
    }
   
    // operations
    obj.initOp("query", "/obix/def/obix:HistoryFilter", "/obix/def/obix:HistoryQueryOut");
    obj.setHref(out.getChildHref(href, "~historyQuery"));
    obj.write(out, false);


    obj.initOp("rollup", "/obix/def/obix:HistoryRollupIn", "/obix/def/obix:HistoryRollupOut");
    obj.setHref(out.getChildHref(href, "~historyRollup"));
    obj.write(out, false);
   
    // Feed
    obj.initFeed("feed", "/obix/def/obix:HistoryFilter", "/obix/def/obix:HistoryRecord");
    obj.setHref(out.getChildHref(href, "~historyFeed"));
    obj.write(out, false);
      
    // Append
    obj.initOp("append", "/obix/def/obix:HistoryAppendIn", "/obix/def/obix:HistoryAppendOut");
    obj.setHref(out.getChildHref(href, "~historyAppend"));
    obj.write(out, false);
      
      
       
    // Links to various time cuts
    BAbsTime now = BAbsTime.now();
    // The current time is expressed in the history's zone, so the midnight, weekday, month and
    // year boundaries below fall where the history's zone puts them.
    now = BAbsTime.make(now, tz);
      
    String obixNow = ObixUtils.dateTime(now);
    
    // This link has no start or end, so only the limit of 1000 bounds the result.
    obj.initRef("unboundedQuery", "~historyQuery?limit=1000");
    obj.write(out, false);

    // todayStart
    BAbsTime todayStart = BAbsTime.make(now, BTime.MIDNIGHT);
    todayStart = BAbsTime.make(todayStart, tz);
      
    // Each window ref is relative and ends at the same obixNow instant, so every "to date" link
    // shares one end time.
    obj.initRef("today", "~historyQuery?start="+ObixUtils.dateTime(todayStart) + "&end=" + obixNow);
    obj.write(out, false);
      
    // last24Hours
    BAbsTime yesterdayNow = now.subtract(BRelTime.DAY);
    yesterdayNow = BAbsTime.make(yesterdayNow, tz);
    obj.initRef("last24Hours", "~historyQuery?start="+ObixUtils.dateTime(yesterdayNow) + "&end=" + obixNow);
    obj.write(out, false);      
      
    // yesterday
    BAbsTime yesterdayStart = todayStart.subtract(BRelTime.DAY);
    // Yesterday runs from 24 hours before today's midnight to 23:59:59.999 on that same date.
    BAbsTime yesterdayEnd = BAbsTime.make(yesterdayStart, LAST_INSTANT);
    yesterdayStart = BAbsTime.make(yesterdayStart, tz);
    yesterdayEnd = BAbsTime.make(yesterdayEnd, tz);
      
    obj.initRef("yesterday", "~historyQuery?start="+ObixUtils.dateTime(yesterdayStart) + "&end=" + ObixUtils.dateTime(yesterdayEnd));
    obj.write(out, false);
      
    // weekToDate
    BAbsTime weekStart = now;
    // The loop steps back one day at a time until it reaches Sunday. From a Wednesday it takes
    // three steps; on a Sunday it does not run, so the week starts today.
    while (weekStart.getWeekday() != BWeekday.sunday)
    {
      weekStart = weekStart.prevDay();
    }
    weekStart = BAbsTime.make(weekStart, BTime.MIDNIGHT);
    weekStart = BAbsTime.make(weekStart, tz);
      
    obj.initRef("weekToDate", "~historyQuery?start="+ObixUtils.dateTime(weekStart) + "&end=" + obixNow);
    obj.write(out, false);
      
    // lastWeek
    BAbsTime weekEnd = now;
    while (weekEnd.getWeekday() != BWeekday.sunday)
    {
      weekEnd = weekEnd.prevDay();
    }
    // One more step back from this week's Sunday gives the previous Saturday, which is then set to
    // LAST_INSTANT as the inclusive end of last week.
    weekEnd = weekEnd.prevDay();
    weekEnd = BAbsTime.make(weekEnd, LAST_INSTANT);
      
    weekStart = weekEnd;
    // Walking back from that Saturday always takes six steps, landing on the Sunday that starts
    // last week.
    while (weekStart.getWeekday() != BWeekday.sunday)
    {
      weekStart = weekStart.prevDay();
    }
    weekStart = BAbsTime.make(weekStart, BTime.MIDNIGHT);
    weekStart = BAbsTime.make(weekStart, tz);
    weekEnd = BAbsTime.make(weekEnd, tz);
      
    obj.initRef("lastWeek", "~historyQuery?start="+ObixUtils.dateTime(weekStart) + "&end=" + ObixUtils.dateTime(weekEnd));
    obj.write(out, false);
      
    // last7Day
    BAbsTime yesterweekNow = yesterdayNow.prevDay().prevDay().prevDay().prevDay().prevDay().prevDay();
    yesterweekNow = BAbsTime.make(yesterweekNow, tz);
    obj.initRef("last7Days", "~historyQuery?start="+ObixUtils.dateTime(yesterweekNow) + "&end=" + obixNow);
    obj.write(out, false);
      
    // monthToDate
    BAbsTime monthStart = BAbsTime.make(now.getYear(), now.getMonth(), 1, 0, 0, 0, 0, now.getTimeZone());
    monthStart = BAbsTime.make(monthStart, tz);
    obj.initRef("monthToDate", "~historyQuery?start="+ObixUtils.dateTime(monthStart) + "&end=" + obixNow);
    obj.write(out, false);
            
    // lastMonth  
    BAbsTime lastMonthStart = now.prevMonth();
    lastMonthStart = BAbsTime.make(lastMonthStart.getYear(), lastMonthStart.getMonth(), 1, 0, 0, 0, 0, lastMonthStart.getTimeZone());
    // The end is the last day of the previous month at 23:59:59.999; getDaysInMonth supplies the
    // day, for example 30 for a 30-day month.
    BAbsTime lastMonthEnd = BAbsTime.make(lastMonthStart.getYear(), lastMonthStart.getMonth(), 
                                          BAbsTime.getDaysInMonth(lastMonthStart.getYear(), lastMonthStart.getMonth()),
                                          LAST_INSTANT.getHour(), LAST_INSTANT.getMinute(), LAST_INSTANT.getSecond(), 
                                          LAST_INSTANT.getMillisecond(), lastMonthStart.getTimeZone());
    lastMonthStart = BAbsTime.make(lastMonthStart, tz);
    lastMonthEnd = BAbsTime.make(lastMonthEnd, tz);
      
    obj.initRef("lastMonth", "~historyQuery?start="+ObixUtils.dateTime(lastMonthStart) + "&end=" + ObixUtils.dateTime(lastMonthEnd));
    obj.write(out, false);
      
    // yearToDate  
    BAbsTime yearStart = BAbsTime.make(now.getYear(), BMonth.january, 1, 0, 0, 0, 0, now.getTimeZone());
    yearStart = BAbsTime.make(yearStart, tz);
    obj.initRef("yearToDate (limit=1000)", "~historyQuery?start="+ObixUtils.dateTime(yearStart) + "&end=" + obixNow+"&limit=1000");
    obj.write(out, false);

    // lastYear  
    BAbsTime lastYearStart = BAbsTime.make(now.getYear()-1, BMonth.january, 1, 0, 0, 0, 0, now.getTimeZone());
    // Last year ends on the last day of December at LAST_INSTANT; getDaysInMonth is still called
    // rather than using a fixed day.
    BAbsTime lastYearEnd = BAbsTime.make(lastYearStart.getYear(), BMonth.december, 
                                          BAbsTime.getDaysInMonth(lastYearStart.getYear(), BMonth.december),
                                          LAST_INSTANT.getHour(), LAST_INSTANT.getMinute(), LAST_INSTANT.getSecond(), 
                                          LAST_INSTANT.getMillisecond(), lastMonthStart.getTimeZone());
    lastYearStart = BAbsTime.make(lastYearStart, tz);
    lastYearEnd = BAbsTime.make(lastYearEnd, tz);      
    obj.initRef("lastYear (limit=1000)", "~historyQuery?start="+ObixUtils.dateTime(lastYearStart) + "&end=" + ObixUtils.dateTime(lastYearEnd)+"&limit=1000");
    obj.write(out, false);
  }

  // Revise obix:is in index object
  public String processAttr(String name, String value)
  {
    // Only the "is" attribute is changed; obix:History is added to the existing contract list, and
    // every other attribute passes through unchanged.
    if (name.equals("is"))
    {
      return BIObixAgent.addToList(value, "obix:History");      
    }
    return value;
  }

////////////////////////////////////////////////////////////////
//  Query Iteration
////////////////////////////////////////////////////////////////

  static QueryResults iterateQueryResults(ObixEncoder out, BITable<BHistoryRecord> results, 
                                          BInteger limit, OrdTarget cx, BTimeZone tz)
  {
    // The time zone is wrapped as a "TimeZone" facet so the encoded records carry the zone.
    return iterateQueryResults(out, results, limit, cx, BFacets.make("TimeZone", tz));
  }
  
  static QueryResults iterateQueryResults(ObixEncoder out, BITable<BHistoryRecord> results, 
                                          BInteger limit, OrdTarget cx, BFacets valueFacets, BTimeZone tz)
  {
    // If both facets and a zone are given, the zone is added to the facets. If only one is given,
    // that one is used. If neither is given, BFacets.NULL is used.
    BFacets f = BFacets.NULL;
    if (valueFacets != null)
    {
      if (tz != null)
      {
        f = BFacets.make(valueFacets, "TimeZone", tz);
      }
      else
      {
        f = valueFacets;
      }
    }
    else if (tz != null)
    {
      f = BFacets.make("TimeZone", tz);
    }
    return iterateQueryResults(out, results, limit, cx, f);
  }
  
  private static QueryResults iterateQueryResults(ObixEncoder out, BITable<BHistoryRecord> results, 
                                          BInteger limit, OrdTarget cx, BFacets facets)
  {
    // If the cursor is empty, count stays 0 and first and last stay null.
    int count = 0;
    BHistoryRecord first = null;
    BHistoryRecord last = null;

    try (Cursor<BHistoryRecord> cur = results.cursor())
    {    

      BHistoryRecord rec = null;
      // A null limit means no cap. A limit of 0 or less skips the loop, yet first and last are
      // still set from the first record.
      int max = Integer.MAX_VALUE;
      if (limit != null)
        max = limit.getInt();

      if (cur.next())
      {
        rec = (BHistoryRecord)cur.get();
      }


      if (rec != null)
      {
        // first and last hold copies rather than the records the cursor returned.
        first = (BHistoryRecord)rec.newCopy(true);
        last = first;
      }

      while (count < max && rec != null)
      {
        count++;

        // last is replaced only on a strictly later timestamp. It therefore holds the latest
        // record seen, not necessarily the final one, and on a tie the earlier record is kept.
        if (last.getTimestamp().isBefore(rec.getTimestamp()))
          last = (BHistoryRecord)rec.newCopy(true);

        // Each record is encoded with the merged facets and committed on its own, so output is
        // emitted record by record.
        out.encode(new ObixTarget(cx, rec, facets));
        out.commit();
        
        if (cur.next())
        {
          rec = (BHistoryRecord)cur.get();
        }
        else
        {
          rec = null;
        }
      }
    }
    catch (Exception x)
    {
      // An exception is encoded after any records already written, and the returned count covers
      // only the records encoded before the failure.
      out.encode(x);
    }


    // return results
    QueryResults ret = new QueryResults();
    ret.count = count;
    ret.first = first;
    ret.last  = last;
    return ret;
  }

  
  /**
   * This follows the same limit, first/last and error rules as the query iteration, but encodes
   * rollup records without facets.
   */
  static RollupResults iterateRollupResults(ObixEncoder out, BITable<BHistoryRollupRecord> results, 
                                          BInteger limit, OrdTarget cx)
  {
    int count = 0;
    BHistoryRollupRecord first = null;
    BHistoryRollupRecord last = null;

    try (Cursor<BHistoryRollupRecord> cur = results.cursor())
    {    

      BHistoryRollupRecord rec = null;
      int max = Integer.MAX_VALUE;
      if (limit != null)
        max = limit.getInt();

      if (cur.next())
      {
        rec = (BHistoryRollupRecord)cur.get();
      }


      if (rec != null)
      {
        first = (BHistoryRollupRecord)rec.newCopy(true);
        last = first;
      }

      while (count < max && rec != null)
      {
        count++;

        if (last.getTimestamp().isBefore(rec.getTimestamp()))
          last = (BHistoryRollupRecord)rec.newCopy(true);

        out.encode(new ObixTarget(cx, rec));
        out.commit();
        
        if (cur.next())
        {
          rec = (BHistoryRollupRecord)cur.get();
        }
        else
        {
          rec = null;
        }
      }
    }
    catch (Exception x)
    {
      out.encode(x);
    }


    // return results
    RollupResults ret = new RollupResults();
    ret.count = count;
    ret.first = first;
    ret.last  = last;
    return ret;
  }
  
  /**
   * This holder carries the iteration totals back to callers that write the summary of a query.
   */
  static class QueryResults
  {
    int count;
    BHistoryRecord first;
    BHistoryRecord last;
  }
  
  static class RollupResults
  {
    int count;
    BHistoryRollupRecord first;
    BHistoryRollupRecord last;
  }
  
  /**
   * This is the final millisecond of a day, used to make the end times of whole-day windows
   * inclusive.
   */
  private static final BTime LAST_INSTANT = BTime.make(23, 59, 59, 999);

}
