package com.tridium.seriestransform.servlets;

import com.tridium.bql.util.BDynamicTimeRange;
import com.tridium.json.JSONWriter;
import com.tridium.nre.util.Version;
import com.tridium.seriestransform.graph.BTransformGraph;
import com.tridium.seriestransform.source.BHistorySourceNode;
import com.tridium.seriestransform.timeshift.BTimeShiftNode;
import com.tridium.web.RestUtil;
import com.tridium.webChart.WebChartUtil;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.baja.collection.BITable;
import javax.baja.naming.BOrd;
import javax.baja.naming.OrdTarget;
import javax.baja.naming.SlotPath;
import javax.baja.naming.ViewQuery;
import javax.baja.security.PermissionException;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComplex;
import javax.baja.sys.Context;
import javax.baja.sys.Cursor;
import javax.baja.util.BAbsTimeRange;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * SeriesTransformWebChartQueryServlet
 *
 * This servlet responds to HTTP requests in which the URI
 * represents an ORD to a SeriesTransform graph.
 * Outputs the records of the transformed table as minified JSON
 * data objects, one per line.
 */

@SuppressWarnings("serial")
public final class SeriesTransformWebChartQueryServlet
  extends HttpServlet
{
  ////////////////////////////////////////////////////////////////
  // Constants
  ////////////////////////////////////////////////////////////////

  private static final Pattern dataPattern = Pattern.compile("/data/.+");


  /** The latest version of this protocol is 1 */
  private static final Version version = new Version("1");

  /**
   * Aborted connections are logged at FINE, all other failures at SEVERE.
   */
  private static final Logger log = Logger.getLogger("webChart");

  ////////////////////////////////////////////////////////////////
  // HttpServlet
  ////////////////////////////////////////////////////////////////

  private static final int MAX_INDENT = 8;

  private static Writer getWriter(HttpServletResponse resp, int indent)
    throws IOException
  {
    // With a positive indent output is buffered in a StringWriter and never reaches the response.
    return (indent > 0) ? new StringWriter() : resp.getWriter();
  }

  @Override
  protected void doGet(HttpServletRequest req, HttpServletResponse resp)
    throws ServletException, IOException
  {
    //default to chunked
    resp.setHeader("transfer-encoding", "chunked");
    try
    {
      Context cx = (Context)req.getAttribute("niagara.context");

      RestUtil util = new RestUtil(req, resp);
      // Clients that do not accept JSON get 406 before any headers are written.
      if (!util.acceptJson())
      {
        resp.sendError(HttpServletResponse.SC_NOT_ACCEPTABLE);
        return;
      }

      RestUtil.Accept accept = util.getJsonAccept();

      // check for correct custom media type, accept plain JSON
      if (accept.isCustomMediaType() &&
         (!"webChart".equals(accept.getCustomProtocol()) || !accept.getCustomVersion().equals(version)))
      {
        resp.sendError(HttpServletResponse.SC_NOT_ACCEPTABLE);
        return;
      }

      // set content type (of response) for proper client-side caching
      if (util.matches(dataPattern))
      {
        // json data items are separated by line breaks
        util.respond(accept, "text/plain").respondNoCache();
      }
      else
      {
        util.respond(accept, "application/json").respondNoCache();
      }

      Writer writer = null;
      try
      {
        // Format:  /data/<ItemOrd>
        if (util.matches(dataPattern))
        {
          // resolve table ord relative to current session
          String escapedOrd = util.get(1);

          // The path segment is unescaped and then made relative to the caller's session.
          BOrd ord = BOrd.make(SlotPath.unescape(escapedOrd)).relativizeToSession().normalize();

          if (ord == null)
            resp.sendError(HttpServletResponse.SC_NOT_FOUND);
          else {
            writer = getWriter(resp);
            encodeSeriesTransformData(writer, ord, cx);
          }
        }

        else // unknown
        {
          resp.sendError(HttpServletResponse.SC_NOT_FOUND);
        }
      }
      finally
      {
        // Closing the writer ends the response body.
        if (writer != null) writer.close();
      }
    }
    catch (Exception e)
    {
      // an aborted connection is only logged at fine level
      if (WebChartUtil.isAbortException(e))
      {
        log.log(Level.FINE, "Connection Aborted", e);
        return;
      }
      else
      {
        log.log(Level.SEVERE, "ServletException", e);
        // Servlet and IO exceptions are rethrown; anything else is wrapped in a
        // ServletException.
        if (e instanceof ServletException) throw (ServletException)e;
        if (e instanceof IOException) throw (IOException)e;
        throw new ServletException(e.getMessage(), e);
      }
    }
  }

  /**
   * Output a table in minimized form.
   */
  public void encodeSeriesTransformData(Writer out, BOrd ord, Context cx)
    throws Exception
  {
    // The time range comes from the view query of the ord; with none, both ends stay at
    // BAbsTime.DEFAULT.
    ViewQuery viewQuery = ord.resolve().getViewQuery();
    BAbsTimeRange range = WebChartUtil.getAbsTimeRangeFromViewOrd(viewQuery,BAbsTime.DEFAULT, BAbsTime.DEFAULT);
    BAbsTime start = range.getStartTime();
    BAbsTime end = range.getEndTime();

    OrdTarget target = ord.resolve(null, cx);
    // Read permission on the graph is checked before any data is read.
    if(!target.canRead())
      throw new PermissionException();

    BTransformGraph transformGraph = (BTransformGraph)target.get();

    // check if the graph has any time shifts
    boolean hasTimeShift = hasTimeShift(transformGraph);

    // Retrieve table cursor
    @SuppressWarnings("unchecked")
    Cursor<BComplex> cursor = retrieveCursor(transformGraph, hasTimeShift, start, end, cx);
    try
    {
      // The first flag is set after the first record is written, so a newline separates later
      // records only.
      boolean first = false;
      boolean skip = false;

      while (cursor.next())
      {
        // After a record that failed to encode, no newline is added, so a skipped record leaves no
        // empty line.
        if(!skip)
        {
          // For all records in the history beyond the first, prepend line separator
          if (first)
            out.append('\n');
          else
            first = true;
        }

        JSONWriter json = new JSONWriter(out);
        BComplex entry = cursor.get();
        if(hasTimeShift)
        {
          // With time shifts, the whole graph is read and each record is clipped to start and end
          // while encoding.
          skip = !WebChartUtil.encodeMinifiedGenericRecord(json, entry, start, end, cx);
        }
        else
        {
          skip = !WebChartUtil.encodeMinifiedGenericRecord(json, entry, cx);
        }
      }
    }

    finally
    {
      // Closed even if writing fails, which releases the inner cursors.
      cursor.close();
    }
  }

  private static Cursor<BComplex> retrieveCursor(BTransformGraph graph,
                                                 boolean hasTimeShift,
                                                 BAbsTime start,
                                                 BAbsTime end,
                                                 Context cx) throws Exception
  {
    // With no range, or with time shifts, the graph's transform output is read unrestricted.
    BOrd ord = BOrd.make(graph.getAbsoluteOrd()+"|transform:");
    // without time shifts, restrict each history source to the requested range
    if(!hasTimeShift && ((start != BAbsTime.DEFAULT) || (end != BAbsTime.DEFAULT)))
    {

      String timeEncoding = BDynamicTimeRange.make(start,end).encodeToString();
      ord =  BOrd.make(""+ord+graph.getSlotPathOrd());
      BHistorySourceNode nodes[] = graph.getChildren(BHistorySourceNode.class);
      for (BHistorySourceNode node: nodes)
      {
        // Each history source adds a query parameter with its dateRange; substring(5) drops the
        // first five characters of its slot path, e.g. a leading "slot:".
        ord = BOrd.make(ord+"?"+node.getSlotPath().toString().substring(5)+"/dateRange="+timeEncoding);
      }
    }
    @SuppressWarnings("unchecked")
    BITable<BComplex> table = (BITable<BComplex>)ord.resolve(null,cx).get();
    return table.cursor();
  }

  public boolean hasTimeShift(BTransformGraph graph)
  {
    // A single time shift node anywhere among the direct children is enough.
    BTimeShiftNode[] timeShifts = graph.getChildren(BTimeShiftNode.class);
    if(timeShifts.length > 0)
    {
      return true;
    }
    else
      return false;
  }

  ////////////////////////////////////////////////////////////////
  // Non-Chunked writer
  ////////////////////////////////////////////////////////////////

  private static Writer getWriter(HttpServletResponse resp)
    throws IOException
  {
    return resp.getWriter();
  }

}
