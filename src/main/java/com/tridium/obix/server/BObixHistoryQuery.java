/*
 * Runs time-range queries on a history for oBIX in two ways. encode handles a read whose URI
 * carries a query string, and invoke handles a posted filter. With no query string, encode writes
 * only the op descriptor. Both query paths open an obix:HistoryQueryOut object and its data list,
 * commit, run a timeQuery and stream rows through BObixHistoryAgent.iterateQueryResults. They then
 * close the list, write the count and the start and end, and add one #RecordDef taken from a
 * returned record before closing the wrapper.
 */
package com.tridium.obix.server;

import com.tridium.obix.naming.ObixTarget;
import com.tridium.obix.util.ObixUtils;
import com.tridium.obix.util.Obj;

import java.util.StringTokenizer;

import javax.baja.collection.BITable;
import javax.baja.history.BHistoryRecord;
import javax.baja.history.BHistorySpace;
import javax.baja.history.BIHistory;
import javax.baja.history.HistorySpaceConnection;
import javax.baja.naming.OrdQuery;
import javax.baja.naming.OrdTarget;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.obix.io.BIObixEncodable;
import javax.baja.obix.io.BIObixInvocable;
import javax.baja.obix.io.ObixDecoder;
import javax.baja.obix.io.ObixEncoder;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BInteger;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.timezone.BTimeZone;

/**
 * This is the implementation for query operations on a history.
 *
 */
@NiagaraType
public class BObixHistoryQuery
  extends BObject
  implements BIObixEncodable, BIObixInvocable
{
////////////////////////////////////////////////////////////////
// Construction
////////////////////////////////////////////////////////////////

  public BObixHistoryQuery(BIHistory history, OrdQuery query)
  {
    this.history = history;
    // Only the text after '?' is kept, so a null value later selects the descriptor output in
    // encode.
    this.query = parseQuery(query);
  }

  private static String parseQuery(OrdQuery oq)
  {
    String body = oq.getBody();
    int qMark = body.indexOf('?');
    // For example, body "h1?start=x&limit=5" gives "start=x&limit=5"; a body without '?' gives
    // null, and a trailing '?' gives an empty string.
    return qMark < 0 ? null : body.substring(qMark + 1);
  }

////////////////////////////////////////////////////////////////
// BIObixEncodable
////////////////////////////////////////////////////////////////

  @Override
  public void encode(ObixEncoder out, Context cx)
  {
    if (query == null)
    {
      Obj obj = new Obj();
      obj.initOp("query", "obix:HistoryFilter", "obix:HistoryQueryOut");
      obj.setHref(out.getHref());
      obj.write(out, false);
    }
    else
    {
      // decode and run the query without passing a filter

      BInteger limit = BInteger.MAX;
      BAbsTime start = null;
      BAbsTime end = null;
      
      try
      {
        // Parameters are split on '&' and then on the first '='. Names other than start, end and
        // limit are ignored, and a repeated name keeps its last value.
        StringTokenizer st = new StringTokenizer(query, "&");
        while(st.hasMoreTokens())
        {
          String token = st.nextToken();
          int ndx = token.indexOf('=');
          String param = token.substring(0, ndx);
          String val = token.substring(ndx+1);
          switch (param)
          {
            case "start":
                start = ObixUtils.dateTime(val);
                break;
            case "end":
                end = ObixUtils.dateTime(val);
                break;
            case "limit":
                // The current limit, which is BInteger.MAX unless set earlier, is passed to
                // ObixUtils.num along with the text.
                limit = BInteger.make(ObixUtils.num(val, limit.getInt()));
                break;
          }
        }
      }
      catch (Exception x)
      {
        // A parse failure is printed, and any values parsed before it are still used for the
        // query.
        x.printStackTrace();
      }
      
      // encode wrapper
      
      Obj obj = new Obj().setIs("obix:HistoryQueryOut");
      obj.setHref(out.getHref());
      obj.write(out, true);
      // The list's is-contract points at the #RecordDef written at the end, so clients can read
      // the row structure once.
      obj.initList("data", "#RecordDef obix:HistoryRecord").write(out, true);
      // The wrapper and list openings are committed before any row is encoded, and the rows are
      // streamed after them.
      out.commit();

      // encode results

      try(
        HistorySpaceConnection conn = ((BHistorySpace)history.getSpace()).getConnection(null);
      )
      {
        BTimeZone targetTimeZone = history.getConfig().getTimeZone();
        // The parsed times are moved into the history's configured time zone before querying, so
        // the range and the reported bounds use that zone.
        if(start != null) start = BAbsTime.make(start, targetTimeZone);
        if(end != null) end = BAbsTime.make(end, targetTimeZone);

        @SuppressWarnings("unchecked")
        BITable<BHistoryRecord> results = conn.timeQuery(history, start, end);

        // iterate

        OrdTarget base = history.getOrdInSession().resolve(null, cx);
        out.setName(null);
        out.setHref(null);
        // Rows are written without href or is-contract; the list's own contract already describes
        // them.
        out.setEncodeIs(false);
        BFacets valueFacets = (BFacets) history.getConfig().get("valueFacets");
        if(valueFacets == null) valueFacets = BFacets.DEFAULT;

        BTimeZone tz = history.getConfig().getTimeZone();
        // This overload is not given the value facets; valueFacets is only used for the #RecordDef
        // below.
        BObixHistoryAgent.QueryResults res = BObixHistoryAgent.iterateQueryResults(out, results, limit, base, tz);

        obj.initList(null, null).endElem(out);
        obj.initInt("count", res.count).write(out, false);

        // The reported start prefers the first returned row's timestamp and falls back to the
        // requested start. If neither exists, the element is left out.
        if (res.first != null) obj.initAbstime("start", BAbsTime.make(res.first.getTimestamp(), tz)).write(out, false);
        else
        if(start != null) obj.initAbstime("start", BAbsTime.make(start, tz)).write(out, false);

        // The end works the same way, using the last returned row or the requested end.
        if (res.last != null) obj.initAbstime("end", BAbsTime.make(res.last.getTimestamp(), tz)).write(out, false);
        else
        if(end != null) obj.initAbstime("end", BAbsTime.make(end, tz)).write(out, false);

        // there is one recordDef for the query  - see if oBIX spec
        // also wants recordDef at top level

        BHistoryRecord def = res.first;
        // When the first row is missing the last one is tried; both are null only when no rows
        // came back, and then no #RecordDef is written.
        if (def == null) def = res.last;
        // The encoder's contract flag is saved and restored so that the contract mode used for the
        // #RecordDef does not carry into the closing element.
        boolean wasContract = out.isContract();

        if (def != null)
        {
          out.setHref("#RecordDef");
          out.setEncodeIs(true);
          out.setEncodeFacets(true);
          // In contract mode, BObixHistoryRecordAgent clears each value, so the #RecordDef carries
          // names and types but no data.
          out.setContract(true);
          // Add TimeZone to Facets to handle ObixEncoder restore
          BFacets withTZ = BFacets.make(valueFacets, "TimeZone", tz);
          // BObixHistoryRecordAgent reads the "TimeZone" facet, so the definition's timestamp uses
          // the history's zone instead of the local one.
          out.encode(new ObixTarget(base, def, withTZ));
        }
        out.setContract(wasContract);

        // This closes the obix:HistoryQueryOut wrapper opened before the data list.
        obj.reset().endElem(out);

      }
    }
  }

////////////////////////////////////////////////////////////////
// BIObixInvocable
////////////////////////////////////////////////////////////////

  @Override
  public void invoke(ObixDecoder in, ObixEncoder out)
  {
    BInteger limit = BInteger.MAX;
    BAbsTime start = null;
    BAbsTime end = null;
    
    try
    {
      // If decoding throws, the trace is printed and the defaults remain: unlimited rows with no
      // start or end bound.
      BComponent filter = (BComponent)in.decode();
      if (filter != null)
      {
        limit = (BInteger)filter.get("limit");
        start = (BAbsTime)filter.get("start");
        end = (BAbsTime)filter.get("end");
      }
    }
    catch (Exception x)
    {
      x.printStackTrace();
    }
    
    Obj obj = new Obj().setIs("obix:HistoryQueryOut");
    obj.setHref(out.getHref());
    obj.write(out, true);
    obj.initList("data", "#RecordDef obix:HistoryRecord").write(out, true);
    out.commit();

    try(
      HistorySpaceConnection conn = ((BHistorySpace)history.getSpace()).getConnection(null);
    )
    {
      @SuppressWarnings("unchecked")
      BITable<BHistoryRecord> results = conn.timeQuery(history, start, end); 

      // iterate
      
      OrdTarget base = history.getOrdInSession().resolve(null, in);
      out.setName(null);
      out.setHref(null);
      out.setEncodeIs(false);
      BFacets valueFacets = (BFacets)history.getConfig().get("valueFacets");
      if (valueFacets == null)
        valueFacets = BFacets.DEFAULT;

      BTimeZone tz = history.getConfig().getTimeZone();
      // As in encode, the value facets are used only for the #RecordDef, not for the rows.
      BObixHistoryAgent.QueryResults res = BObixHistoryAgent.iterateQueryResults(out, results, limit, base, tz);
      
      obj.initList(null, null).endElem(out);
      obj.initInt("count", res.count).write(out, false);

      if (res.first != null) obj.initAbstime("start", BAbsTime.make(res.first.getTimestamp(), tz)).write(out, false);
      else
      if (start != null) obj.initAbstime("start", BAbsTime.make(start, tz)).write(out, false);

      if (res.last != null) obj.initAbstime("end", BAbsTime.make(res.last.getTimestamp(), tz)).write(out, false);
      else
      if (end != null) obj.initAbstime("end", BAbsTime.make(end, tz)).write(out, false);

      // there is one recordDef for the query  - see if oBIX spec
      // also wants recordDef at top level
      
      BHistoryRecord def = res.first;
      if (def == null) def = res.last;
      boolean wasContract = out.isContract();
      
      if (def != null)
      {
        out.setHref("#RecordDef");
        out.setEncodeIs(true);
        out.setEncodeFacets(true);
        // Contract mode makes the record agent clear values, so only the row structure is written
        // here.
        out.setContract(true);
        // Add TimeZone to Facets to handle ObixEncoder restore
        BFacets withTZ = BFacets.make(valueFacets, "TimeZone", tz);
        out.encode(new ObixTarget(base, def, withTZ));
      }
      // This puts back the contract flag saved before the #RecordDef branch, whether or not a
      // definition was written.
      out.setContract(wasContract);
      
      obj.reset().endElem(out);

    }
  }

////////////////////////////////////////////////////////////////
// Attribute
////////////////////////////////////////////////////////////////
  
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BObixHistoryQuery.class);

  BIHistory history;
  String query;

}
