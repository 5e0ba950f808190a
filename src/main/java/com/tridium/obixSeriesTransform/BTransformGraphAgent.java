/*
 * Exposes a series-transform graph as an oBIX history for readers with "r" permission. encode only
 * stores the target and encoder, so encodeFinishing must run after it. encodeFinishing resolves
 * the graph, walks the first table to get a row count and first and last timestamps, then writes
 * that summary plus query, rollup, feed and append operations under child hrefs of the graph.
 * processAttr adds "obix:History" to the "is" attribute. The static iterateQueryResults overloads
 * stream table rows as HistoryRecord objs for BObixTransformHistoryQuery and return the count and
 * time span.
 */
package com.tridium.obixSeriesTransform;

import com.tridium.obix.util.ObixUtils;
import com.tridium.obix.util.Obj;
import com.tridium.seriestransform.NQueryParameters;
import com.tridium.seriestransform.graph.BTransformGraph;

import javax.baja.collection.TableCursor;
import javax.baja.naming.BOrd;
import javax.baja.naming.OrdTarget;
import javax.baja.nre.annotations.AgentOn;
import javax.baja.nre.annotations.NiagaraSlots;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.obix.io.BIObixAgent;
import javax.baja.obix.io.ObixEncoder;
import javax.baja.seriestransform.BSeriesTransformTable;
import javax.baja.seriestransform.graph.BSeriesSchema;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BInteger;
import javax.baja.sys.BSimple;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.timezone.BTimeZone;

/**
 * BTransformGraphAgent - Agent on the given types, should enable historyQuery for
 * TransformGraphs
 *
 */
@NiagaraType (agent = @AgentOn (
    types = { "seriesTransform:TransformGraph" },
    requiredPermissions = { "r" }
))
@NiagaraSlots
public class BTransformGraphAgent
  extends BComponent implements BIObixAgent
{
  @Override
  public Type getType()
  {
    return TYPE;
  }

  public static final Type TYPE = Sys.loadType(BTransformGraphAgent.class);

  // Only keeps the target and encoder for encodeFinishing and getEncoder/getTarget.
  public boolean encode(OrdTarget target, ObixEncoder encoder)
    throws Exception
  {
    this.target = target;
    this.encoder = encoder;

    return true;
  }

  public void encodeFinishing()
    throws Exception
  {
    // The cast relies on the agent being registered only on "seriesTransform:TransformGraph".
    BTransformGraph tg = (BTransformGraph)getTarget().get();
    BSeriesTransformTable[] tableArray = tg.resolve( new NQueryParameters(), tg.getAbsoluteOrd(),
                                           BOrd.make(tg.getAbsoluteOrd(), tg.getSlotPath()).resolve() );
    // When the graph resolves to null, no summary or operations are written.
    if(tableArray != null)
    {
      BSeriesTransformTable table = tableArray[0];
      TableCursor<BComplex> c = table.cursor();
      // An empty table keeps these defaults, so it reports count 0, start DEFAULT and end
      // END_OF_TIME.
      BAbsTime start = BAbsTime.DEFAULT;
      BAbsTime end = BAbsTime.END_OF_TIME;
      int count = 0;
      if (c.next())
      {
        start = getTimestamp(c.get(), BAbsTime.DEFAULT.getTimeZone());
        // The whole cursor is walked just to count rows; the timestamp of each row read is kept,
        // so the last row gives the end time.
        ++count;
        end = start;
        while (c.next())
        {
          ++count;
          end = getTimestamp(c.get(), BAbsTime.DEFAULT.getTimeZone());
        }
      }
      c.close();
      ObixEncoder out = getEncoder();

      //facet & summary info
      String href = out.getHref();
      Obj obj = new Obj();
      obj.initInt("count", count);
      obj.write(out, false);
      obj.initAbstime("start", ObixUtils.dateTime(start));
      obj.write(out, false);
      obj.initAbstime("end", ObixUtils.dateTime(end));
      obj.write(out, false);

      //historyQuery
      obj.initOp("query", "/obix/def/obix:HistoryFilter", "/obix/def/obix:HistoryQueryOut");
      obj.setHref(out.getChildHref(href, "~historyQuery"));
      obj.write(out, false);

      //historyRollup (unsupported)
      obj.initOp("rollup", "/obix/def/obix:HistoryRollupIn", "/obix/def/obix:HistoryRollupOut");
      obj.setHref(out.getChildHref(href, "~historyRollup"));
      obj.setDisplay("Rollup is unsupported for this history");
      obj.write(out, false);

      //historyFeed (unsupported)
      obj.initFeed("feed", "/obix/def/obix:HistoryFilter", "/obix/def/obix:HistoryRecord");
      obj.setHref(out.getChildHref(href, "~historyFeed"));
      obj.setDisplay("Feed is unsupported for this history");
      obj.write(out, false);

      //historyAppend (unsupported)
      obj.initOp("append", "/obix/def/obix:HistoryAppendIn", "/obix/def/obix:HistoryAppendOut");
      obj.setHref(out.getChildHref(href, "~historyAppend"));
      obj.setDisplay("Append is unsupported for this history");
      obj.write(out, false);
   }
  }

  public ObixEncoder getEncoder() { return encoder; }
  
  public OrdTarget getTarget() { return target; }
    
  // When the "is" attribute is written, "obix:History" is added to its list; other attributes pass
  // through unchanged.
  public String processAttr(String name, String value)
  {
    if (name.equals(ATTR_IS)) return BIObixAgent.addToList(value, "obix:History");
    return value;
  }

/////////////////////////////////////////////////////////////////////////
// Query
/////////////////////////////////////////////////////////////////////////

  static QueryResults iterateQueryResults(ObixEncoder out, BSeriesTransformTable table,
                                          BInteger limit, OrdTarget tgt, BTimeZone tz)
  {
    return iterateQueryResults(out, table, limit, tgt, BFacets.make("TimeZone", tz));
  }

  static QueryResults iterateQueryResults(ObixEncoder out, BSeriesTransformTable table,
                                      BInteger limit, OrdTarget tgt, BFacets facets, BTimeZone tz)
  {
    return iterateQueryResults(out, table, limit, tgt, facets);
  }

  static QueryResults iterateQueryResults(ObixEncoder out, BSeriesTransformTable table,
                                          BInteger limit, OrdTarget tgt, BFacets facets)
  {
    int count = 0;
    BAbsTime first = null;
    BAbsTime last  = null;
    // Placeholder zone until the first record supplies its own.
    BTimeZone tz   = BAbsTime.DEFAULT.getTimeZone();
    BSeriesSchema schema = table.getSchema();

    try (TableCursor<BComplex> cur = table.cursor())
    {
      BComplex tableRec = null;
      int max = Integer.MAX_VALUE;
      // A null limit means no cap, so reading is bounded only by the table length.
      if (limit != null) max = limit.getInt();
     
      //read first record if available
      if (cur.next()) tableRec = cur.get();

      //grab the first timestamp - also grab the timezone
      if (tableRec != null)
      {
        // first and last both start as a copy of the first record's timestamp, and that record's
        // zone becomes the zone for later lookups.
        BAbsTime time = (BAbsTime) getTimestamp(tableRec, tz).newCopy(true).as( BAbsTime.class );
        first = time;
        tz    = time.getTimeZone();
        last  = first;
      }
    
      //encode records until the limit is reached
      while (count < max && tableRec != null)
      {
        ++count;
        BAbsTime ts = getTimestamp(tableRec, tz);
        // last only moves forward, so it holds the latest timestamp among the encoded rows even
        // when rows are out of order.
        if (last.isBefore(ts)) last = (BAbsTime) ts.newCopy(true).as( BAbsTime.class );
        encodeAsHistoryRecord(out, tableRec, schema, tz, tgt);
        // Committing after each record streams the output instead of buffering the whole result.
        out.commit();
        if (cur.next()) tableRec = cur.get();
        else tableRec = null;
      }
    }
    catch(Exception x)
    {
      // The try-with-resources closes the cursor; the error is encoded into the output, and the
      // counts reached so far are still returned.
      out.encode(x);
    }

    QueryResults ret = new QueryResults();
    ret.count = count;
    ret.first = first;
    ret.last  = last;
    return ret;
  }
 
  /*
   * Returns the record's "timestamp" property, or null if it has none
   */
  private static BAbsTime getTimestamp(BComplex c, BTimeZone tz)
  {
    Property p = c.getProperty("timestamp");
    if (p != null && p.getType().is(BAbsTime.TYPE))
      return ((BAbsTime) c.get(p).as(BAbsTime.class));
    else return null;
  }

  private static void encodeAsHistoryRecord(ObixEncoder out, BComplex tableRec, BSeriesSchema schema,
                                            BTimeZone tz, OrdTarget tgt)
    throws Exception
  {
    Obj obj = new Obj();
    // invoke clears the encoder's href before iterating, so records written there carry no href.
    obj.setHref(out.getHref());
    if (out.getEncodeIs()) obj.setIs("obix:HistoryRecord");
    obj.write(out, true);
    boolean isContract = out.isContract(); 
    // actually build the record
    String[] fieldNames = schema.getFieldNames();
    // Fields follow the schema's order; a field that is missing from the row or is not a simple
    // value is still written as an obj carrying only its name.
    for (String fieldName : fieldNames)
    {
      Property p = tableRec.getProperty(fieldName);
      
      obj.reset().setName(fieldName);
      if (p != null && p.getType().is(BSimple.TYPE))
      {
        // process one value
        ObixUtils.encodeSimple(out, obj, tableRec.get(p).asSimple(), tgt);
      }
      if (isContract) 
      {
        obj.setVal( null); 
      }
      obj.write(out,  false);
    }
    obj.reset().endElem(out); // /obj
  }

  // Result of iterateQueryResults: the number of records encoded, and first/last, which stay null
  // when the table has no rows.
  static class QueryResults
  {
    int count;
    BAbsTime first, last;
  }
  // Set by encode and read by encodeFinishing through the getters.
  private ObixEncoder encoder;
  private OrdTarget target;

  /** Xml attribute "is" */
  public static final String ATTR_IS = "is";
}
