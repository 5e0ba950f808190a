// Stand-in for the web chart module's helpers (com.tridium.webChart.WebChartUtil): the time range
// of a view query ("start" and "end" parameters, encoded absolute times), one record written as a
// JSON object of its properties (times as their encoded string, numbers as numbers, the rest as
// text), and whether a failure is only the client dropping the connection.
package com.tridium.webChart;

import java.io.IOException;

import javax.baja.naming.ViewQuery;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComplex;
import javax.baja.sys.BNumber;
import javax.baja.sys.BSimple;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.util.BAbsTimeRange;

import com.tridium.json.JSONWriter;

public final class WebChartUtil
{
  private WebChartUtil() {}

  /** True when the failure, or a cause of it, is the connection closed by the client. */
  public static boolean isAbortException(Throwable e)
  {
    for (Throwable t = e; t != null; t = t.getCause())
    {
      if (t.getClass().getSimpleName().equals("EofException")) return true;
      String msg = t.getMessage();
      if (t instanceof IOException && msg != null && (msg.contains("Broken pipe") || msg.contains("Connection reset"))) return true;
    }
    return false;
  }

  /** The range of the query's start and end parameters; a missing one is the given default. */
  public static BAbsTimeRange getAbsTimeRangeFromViewOrd(ViewQuery query, BAbsTime defStart, BAbsTime defEnd)
    throws IOException
  {
    BAbsTime start = defStart, end = defEnd;
    if (query != null)
    {
      String s = query.getParameter("start", null), e = query.getParameter("end", null);
      if (s != null) start = (BAbsTime)BAbsTime.DEFAULT.decodeFromString(s);
      if (e != null) end = (BAbsTime)BAbsTime.DEFAULT.decodeFromString(e);
    }
    return BAbsTimeRange.make(start, end);
  }

  /** Writes the record; always true. */
  public static boolean encodeMinifiedGenericRecord(JSONWriter json, BComplex record, Context cx)
  {
    json.object();
    for (Property p : record.getPropertiesArray())
    {
      BValue v = record.get(p);
      json.key(p.getName());
      if (v instanceof BNumber) json.value(((BNumber)v).getDouble());
      else if (v instanceof BBoolean) json.value(((BBoolean)v).getBoolean());
      else if (v instanceof BSimple) json.value(encode((BSimple)v));
      else json.value(v.toString(cx));
    }
    json.endObject();
    return true;
  }

  private static String encode(BSimple v)
  {
    try { return v.encodeToString(); }
    catch (IOException e) { return v.toString(); }
  }

  /**
   * Writes the record when its timestamp is within the range (a DEFAULT end is open); false, with
   * nothing written, when it is not.
   */
  public static boolean encodeMinifiedGenericRecord(JSONWriter json, BComplex record, BAbsTime start, BAbsTime end, Context cx)
  {
    BValue t = record.get("timestamp");
    if (t instanceof BAbsTime)
    {
      BAbsTime time = (BAbsTime)t;
      if (start != BAbsTime.DEFAULT && time.isBefore(start)) return false;
      if (end != BAbsTime.DEFAULT && time.isAfter(end)) return false;
    }
    return encodeMinifiedGenericRecord(json, record, cx);
  }
}
