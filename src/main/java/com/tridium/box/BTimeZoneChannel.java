/*
 * Serves the "timeZone" channel. A getTimeZoneDatabase request gets an object holding the registry
 * build time and, unless the client's copy is current, a db map from every supported zone id to
 * its encoded value and four localized display names. The optional ifModifiedSince member of the
 * JSON body decides whether the map is sent.
 */
package com.tridium.box;

import com.tridium.box.json.BoxWriter;
import com.tridium.json.JSONObject;

import java.io.IOException;

import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.timezone.BTimeZone;
import javax.baja.timezone.TimeZoneDatabase;

/**
 * This channel services time zone database requests
 *
 */
public class BTimeZoneChannel
  extends BBoxChannel
{

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

//region Type

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BTimeZoneChannel.class);

//endregion Type

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

////////////////////////////////////////////////////////////////
//service
////////////////////////////////////////////////////////////////

  @Override
  public boolean service(String key, Object body, BoxWriter out, BoxOp op)
    throws Exception
  {
    // Any other key returns false without writing.
    switch(key)
    {
      case "getTimeZoneDatabase":
        getTimeZoneDatabase(body, out, op);
        return true;
      default:
        return false;
    }
  }

////////////////////////////////////////////////////////////////
// Implementation
////////////////////////////////////////////////////////////////

  @Override
  public String getChannelName()
  {
    return "timeZone";
  }

  private void getTimeZoneDatabase(Object body, BoxWriter out, Context cx)
    throws IOException
  {
    // The registry's last build time stands as the database version and is always written, even
    // when db is omitted.
    long regBuildTime = Sys.getRegistry().getLastBuildTime().getMillis();
    Long modifiedSince = getOnlyIfModifiedSince(body);

    out.object();
    out.key("buildTime").value(regBuildTime);
    // Strict less-than: a client timestamp equal to the build time, e.g. both 1000, gets only
    // buildTime, while 999 gets the full db.
    if( modifiedSince == null || modifiedSince < regBuildTime )
    {
      out.key("db").object();
      String[] ids = TimeZoneDatabase.getAllSupportedZoneIds();
      for(String id : ids)
      {
        BTimeZone zone = TimeZoneDatabase.getTimeZone(id);
        out.key(id).object();
        out.key("v").value(zone.encodeToString());
        // dn and ddn are the long names with the boolean flag false and true, sdn and dsdn the
        // short names likewise, each localized through cx.
        out.key("dn").value(zone.getDisplayName(false, cx));
        out.key("ddn").value(zone.getDisplayName(true, cx));
        out.key("sdn").value(zone.getShortDisplayName(false, cx));
        out.key("dsdn").value(zone.getShortDisplayName(true, cx));
        out.endObject();
      }
      out.endObject();
    }
    out.endObject();
  }

  /**
   * Return the ifModifiedSince timestamp of the request body, or null if there is none.
   */
  private static Long getOnlyIfModifiedSince(Object body)
  {
    // A non-object body, or one without ifModifiedSince, yields null, which forces a full db
    // reply.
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
}
