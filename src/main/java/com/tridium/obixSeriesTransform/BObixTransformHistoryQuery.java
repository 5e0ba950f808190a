/*
 * Answers an oBIX history query against a series-transform graph. The constructor keeps the graph
 * and the text after "?" in the ord query; encode writes a bare "query" operation only when that
 * text is absent. invoke reads an optional HistoryFilter and resolves the graph to tables, using
 * only the first. It then streams a HistoryQueryOut whose "data" list is filled by
 * BTransformGraphAgent.iterateQueryResults, followed by a count, start and end summary and, when a
 * timestamp was found, an inline "#RecordDef" that lists each schema field.
 */
package com.tridium.obixSeriesTransform;

import com.tridium.obix.util.BadUriErr;
import com.tridium.obix.util.ObixUtils;
import com.tridium.obix.util.Obj;
import com.tridium.seriestransform.NQueryParameters;
import com.tridium.seriestransform.graph.BTransformGraph;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.collection.Column;
import javax.baja.collection.ColumnList;
import javax.baja.collection.TableCursor;
import javax.baja.naming.BOrd;
import javax.baja.naming.OrdQuery;
import javax.baja.naming.OrdTarget;
import javax.baja.nre.annotations.NiagaraSlots;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.obix.io.BIObixEncodable;
import javax.baja.obix.io.BIObixInvocable;
import javax.baja.obix.io.ObixDecoder;
import javax.baja.obix.io.ObixEncoder;
import javax.baja.seriestransform.BSeriesTransformTable;
import javax.baja.seriestransform.graph.BSeriesSchema;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BInteger;
import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.SlotCursor;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.timezone.BTimeZone;

/**
 * BObixTransformHistoryQuery
 */
@NiagaraType
@NiagaraSlots
public class BObixTransformHistoryQuery
  extends BObject implements BIObixEncodable, BIObixInvocable
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BObixTransformHistoryQuery.class);

  /**
   * Graph to query; invoke checks it for null before resolving it.
   */
  BTransformGraph graph;
  /**
   * Text after the first "?" in the ord query body, or null when there is none; a non-null value
   * makes encode write nothing.
   */
  String query;

  public BObixTransformHistoryQuery(BTransformGraph graph, OrdQuery query)
  {
    this.graph = graph;
    this.query = parseQuery(query);
  }

  public void encode(ObixEncoder out, Context cx)
  {
    if (query == null)
    {
      Obj obj = new Obj();
      obj.initOp("query", "obix:HistoryFilter", "obix:HistoryQueryOut");
      obj.setHref(out.getHref());
      obj.write(out, false);
    }
  }

  /**
   * Elements opened here are closed in a fixed order: the result obj (103), the data list (104,
   * closed at 149), the optional RecordDef, then the result obj again at the end.
   */
  public void invoke(ObixDecoder in, ObixEncoder out)
  {
    // The defaults stand when there is no filter or decoding fails; a cast that fails keeps any
    // fields already read. A filter whose "limit" is null passes null on, and iterateQueryResults
    // treats null as no limit.
    BInteger limit = BInteger.MAX;
    BAbsTime start = null;
    BAbsTime end   = null;

    try
    {
      BComponent filter = (BComponent)in.decode();

      if (filter != null)
      {
        limit = (BInteger)filter.get("limit");
        start = (BAbsTime)filter.get("start");
        end   = (BAbsTime)filter.get("end");
      }
    }
    catch (Exception x)
    {
      if (log.isLoggable(Level.FINER)) log.log(Level.FINER, "cannot parse history filter", x);
    }

    try
    {
      if(graph == null)
        throw new BadUriErr("SeriesTransform graph is null");
    
      // Every element but the first table is ignored (see 123).
      BSeriesTransformTable[] tableArray =
        graph.resolve( new NQueryParameters(), graph.getAbsoluteOrd(), BOrd.make(graph.getAbsoluteOrd(), graph.getSlotPath()).resolve() );

      Obj obj = new Obj().setIs("obix:HistoryQueryOut");
      obj.setHref(out.getHref());
      obj.write(out, true);
      obj.initList("data", "#RecordDef obix:HistoryRecord").write(out, true);
      // The header and open data list are committed before the table check below, so a null
      // table's error is encoded after these open elements.
      out.commit();

      if(tableArray == null)
        throw new BadUriErr("SeriesTransform data table is null");

      // The debug dump goes to standard output, not to the logger, even though the logger level
      // gates it.
      if(log.isLoggable(Level.FINEST))
      {
        for(int i = 0; i < tableArray.length; i++)
        {
          log.finest("\n\nTable "+i+":");
          BSeriesTransformTable table = tableArray[i];
          ColumnList cl = table.getColumns();
          printColumns(cl);
          BSeriesSchema schema = table.getSchema();
          printSlots(schema);
        }
      }
      
      BSeriesTransformTable table = tableArray[0];
  
      // Base target handed down to ObixUtils.encodeSimple for each record value.
      OrdTarget base = graph.getOrdInSession().resolve(null, in);
  
      // Clearing the name, href and "is" flag makes every record written by iterateQueryResults a
      // bare obj, because encodeAsHistoryRecord copies the encoder's href and adds "is" only when
      // the flag is set.
      out.setName(null);
      out.setHref(null);
      out.setEncodeIs(false);
  
      String [] fieldNames = table.getSchema().getFieldNames();
      BSimple [] values = new BSimple[fieldNames.length];
      BFacets [] valuesFacets = new BFacets[fieldNames.length];
      for(int i = 0; i < values.length; i++)
      {
        // Each slot holds a default instance of the field's type; the RecordDef below uses these
        // to declare a type per field.
        values[i] = table.getSchema().getFieldType(fieldNames[i]).getInstance().asSimple();
        valuesFacets[i] = table.getSchema().getFieldFacets(fieldNames[i]);
      }

      TableCursor<?> firstRow = table.cursor();
      firstRow.next();
      // The zone of the first column of the first row is used to convert the filter start/end for
      // the summary when no record timestamps were found.
      BAbsTime t = firstRow.cell(table.getColumns().get(0)).as(BAbsTime.class);
      firstRow.close();
      BTimeZone tz = t.getTimeZone();

      //write the records, up to the limit
      BTransformGraphAgent.QueryResults res =
        BTransformGraphAgent.iterateQueryResults(out, table, limit, base, null, tz);
      obj.initList(null, null).endElem(out);

      //result summary
      obj.initInt("count", res.count).write(out, false);
      // The summary prefers the actual record times and falls back to the filter bounds. For
      // example, an empty table with a filter start gives count 0 and that start converted to the
      // first row's zone.
      if (res.first != null)
        obj.initAbstime("start", res.first).write(out, false);
      else if (start != null)
        obj.initAbstime("start", BAbsTime.make(start, tz)).write(out, false);
      if (res.last != null)
        obj.initAbstime("end", res.last).write(out, false);
      else if (end != null)
        obj.initAbstime("end", BAbsTime.make(end, tz)).write(out, false);

      //if we have at least one timestamp we can determine the point types
      BAbsTime def = res.first;
      if (def == null) def = res.last;
      if (def != null)
      {
        //example inlined definition showing expanded record format
        obj.reset().setHref("#RecordDef");
        // Contract mode together with setVal(null) below makes each field element carry only its
        // name and type, with no value.
        out.setEncodeIs(true);
        out.setContract(true);
        obj.setIs("obix:HistoryRecord").write(out, true);
        for (int i=0; i<values.length; ++i)
        {
          //process one value
          ObixUtils.encodeSimple(out, obj.reset().setName(fieldNames[i]), values[i], valuesFacets[i]);
          obj.setVal(null).write(out, false);
        }
        obj.reset().endElem(out); // /obj
      }

      //done
      obj.reset().endElem(out); // /obj

    }
    catch(Exception e)
    {
      log.log(Level.FINE, "Exception invoking historyQuery on SeriesTransform graph", e);
      out.encode(e);
    }
  }

  /**
   * For example, a body "x?limit=5" gives "limit=5", and a body with no "?" gives null.
   */
  private static String parseQuery(OrdQuery oq)
  {
    String body = oq.getBody();
    int qMark = body.indexOf("?");
    return qMark < 0 ? null : body.substring(qMark+1);
  }


  /**
   * debug method for printing slot info about collection
   * @param c component to print
   */
  private void printSlots(BComponent c)
  {
    if(c == null)
    {
      System.out.println("null component");
      return;
    }

    System.out.println(c.getName()+" ["+c.getType()+"]");
    SlotCursor sc = c.getProperties();
    while(sc.next())
    {
      Property p = sc.property();
      System.out.println("  "+p.getName()+": "+sc.get()+" ["+p.getType()+"]");
    }
  }

  /**
   * Prints the index, name and type of each column, one line per column.
   */
  private void printColumns(ColumnList cl)
  {
    int sz = cl.size();
    for(int i = 0; i<sz; i++)
    {
      Column col = cl.get(i);
      System.out.println("col "+i+":"+col.getName()+" ["+col.getType()+"]");
    }

  }

  /**
   * Shared by every instance; the query path logs filter decoding failures at FINER and invoke
   * failures at FINE.
   */
  private static final Logger log = Logger.getLogger("obix.server");
}
