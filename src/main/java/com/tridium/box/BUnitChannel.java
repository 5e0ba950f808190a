/*
 * Answers unit database requests on the "unit" box channel. "getUnitDatabase" writes every
 * quantity with its units, plus the English/metric conversion pairs, unless the request's
 * ifModifiedSince shows the client is already current; then it writes only the build timestamp.
 * "getUnitDatabaseBuildTime" always writes just that timestamp. The timestamp is the latest of the
 * two default XML files' modification times and the registry build time.
 */
package com.tridium.box;

import com.tridium.box.json.BoxWriter;
import com.tridium.json.JSONObject;
import com.tridium.sys.Nre;

import java.io.File;
import java.security.AccessController;
import java.security.PrivilegedAction;

import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.units.BUnit;
import javax.baja.units.BUnitConversion;
import javax.baja.units.UnitDatabase;

/**
 * This channel services unit database requests.
 *
 */
public class BUnitChannel
  extends BBoxChannel
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

//region Type

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BUnitChannel.class);

//endregion Type

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

////////////////////////////////////////////////////////////////
// Implementation
////////////////////////////////////////////////////////////////

  /**
   * Return the ifModifiedSince timestamp of the request body, or null if there is none.
   */
  private static Long getOnlyIfModifiedSince(Object body)
  {
    // Null means no timestamp was supplied, whether because the body is not a JSONObject or
    // because it lacks the key, and it forces a full database write.
    Long requestedTimestamp = null;
    if( body instanceof JSONObject )
    {
      JSONObject obj = (JSONObject) body;
      if( obj.has("ifModifiedSince") )
      {
        requestedTimestamp = obj.getLong("ifModifiedSince");
      }
    }
    return requestedTimestamp;
  }

  private static void writeQuantities(BoxWriter out, Context cx)
  {
    UnitDatabase unitDb = UnitDatabase.getDefault();
    UnitDatabase.Quantity[] quantities = unitDb.getQuantities();

    out.array();
    for(UnitDatabase.Quantity q : quantities)
    {
      out.object();
      out.key("q").value(q.toString());

      out.key("u").array();
      for(BUnit unit : q.getUnits())
      {
        // Each unit becomes a compact object with keys n (name), s (symbol), d (encoded
        // dimension), sc (scale), o (offset) and p (prefix flag).
        out.object()
            .key("n").value(unit.getUnitName(cx))
            .key("s").value(unit.getSymbol(cx))
            .key("d").value(unit.getDimension().encodeToString())
            .key("sc").value(unit.getScale())
            .key("o").value(unit.getOffset())
            .key("p").value(unit.getIsPrefix())
            .endObject();
      }
      out.endArray();

      out.endObject();
    }
    out.endArray();
  }

  private static void writeUnitConversions(BoxWriter out)
  {
    out.array();
    for(BUnitConversion.Entry entry : BUnitConversion.getEntries())
    {
      out.object()
          .key("english").value(entry.getEnglish().getUnitName())
          .key("metric").value(entry.getMetric().getUnitName())
          .endObject();
    }
    out.endArray();
  }

  private static void writeUnitDatabase(Object body, BoxWriter out, Context cx)
  {
    Long modifiedSince = getOnlyIfModifiedSince(body);
    long buildTimestamp = getUnitDatabaseBuildTimestamp();

    // Example: if the client sends 1000 and the build timestamp is 1500, then 1000 < 1500 and the
    // full database is written; if it sends 1500, only {"buildTime":1500} is written.
    if( modifiedSince == null || modifiedSince < buildTimestamp )
    {
      out.object();
      out.key("buildTime").value(buildTimestamp);
      // VERSION appears only in the full payload, never in the timestamp-only reply.
      out.key("v").value(VERSION);
      out.key("db");
      writeQuantities(out, cx);
      out.key("cdb");
      writeUnitConversions(out);
      out.endObject();
    }
    else
    {
      writeUnitDatabaseBuildTimestamp(out);
    }
  }

  private static long getUnitDatabaseBuildTimestamp()
  {
    // Taking the maximum means that editing either XML file or rebuilding the registry raises the
    // timestamp and makes clients' cached copies stale; the file reads run inside doPrivileged.
    return AccessController.doPrivileged((PrivilegedAction<Long>) () ->
      Math.max(UNITS_XML_FILE.lastModified(), Math.max(UNIT_CONVERSION_XML_FILE.lastModified(), Sys.getRegistry().getLastBuildTime().getMillis()))
    );
  }

  private static void writeUnitDatabaseBuildTimestamp(BoxWriter out)
  {
    out.object().key("buildTime").value(getUnitDatabaseBuildTimestamp()).endObject();
  }

  @Override
  public String getChannelName()
  {
    return "unit";
  }

  @Override
  public boolean service(String key, Object body, BoxWriter out, BoxOp op)
  {
    switch(key) {
      case "getUnitDatabase":
        // op is passed as the Context, so unit names and symbols are written for the requesting
        // operation's context.
        writeUnitDatabase(body, out, op);
        return true;
      case "getUnitDatabaseBuildTime":
        writeUnitDatabaseBuildTimestamp(out);
        return true;
      default:
        // Any other key returns false and nothing is written.
        return false;
    }
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  private static final String UNITS_XML_PATH = "/defaults/units.xml".replace('/', File.separatorChar);
  /**
   * Both XML paths are resolved under Nre.niagaraHome with the platform separator, and only their
   * modification times are read here.
   */
  private static File UNITS_XML_FILE = new File(Nre.niagaraHome, UNITS_XML_PATH);
  private static final String UNIT_CONVERSION_XML_PATH = "/defaults/unitConversion.xml".replace('/', File.separatorChar);
  private static File UNIT_CONVERSION_XML_FILE = new File(Nre.niagaraHome, UNIT_CONVERSION_XML_PATH);

  private static final long VERSION = 1;
}
