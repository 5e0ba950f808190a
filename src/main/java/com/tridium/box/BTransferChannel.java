/*
 * Serves the "transfer" channel's copy request. doCopy resolves each source and the target through
 * BOrdChannel.resolveOrd, wraps the source objects in a Mark, copies them into the target object
 * and replies with the names the transfer result reports as inserted. An optional names array,
 * matched by index to sources, is handed to the Mark with the sources.
 */
package com.tridium.box;

import com.tridium.box.json.BoxWriter;
import com.tridium.json.JSONArray;
import com.tridium.json.JSONException;
import com.tridium.json.JSONObject;
import com.tridium.sys.transfer.TransferResult;

import javax.baja.naming.OrdTarget;
import javax.baja.space.Mark;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Channel used to copy/paste from JS client.
 *
 */
public class BTransferChannel
  extends BBoxChannel
{

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

//region Type

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BTransferChannel.class);

//endregion Type

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

////////////////////////////////////////////////////////////////
//service
////////////////////////////////////////////////////////////////

  @Override
  public boolean service(String key, Object body, BoxWriter out, BoxOp op)
    throws Exception
  {
    // Only "copy" is handled; other keys return false.
    switch(key)
    {
      case "copy":
        doCopy((JSONObject) body, out, op);
        return true;
      default:
        return false;
    }
  }

////////////////////////////////////////////////////////////////
// Implementation
////////////////////////////////////////////////////////////////

  private static void doCopy(JSONObject body, BoxWriter out, Context cx)
    throws Exception
  {
    // The body must carry a sources array and a target object.
    JSONArray sources = body.getJSONArray(JSON_SOURCES);
    JSONObject targetObj = body.getJSONObject(JSON_TARGET);
    String[] names = null;
    if (body.has(JSON_NAMES))
    {
      JSONArray arr = body.getJSONArray(JSON_NAMES);
      // Mismatched lengths, e.g. 3 sources and 2 names, are rejected before any ord is resolved,
      // so nothing is copied.
      if (arr.length() != sources.length())
        throw new JSONException("different number of sources and names");

      names = new String[arr.length()];
      for (int i = 0; i < names.length; i++)
        names[i] = arr.getString(i);
    }

    BObject[] sourceObjects = new BObject[sources.length()];
    for (int i = 0; i < sourceObjects.length; i++)
    {
      // Every ord is resolved with the caller's context before copyTo runs, so a failure on any
      // source stops the request before the target is touched.
      OrdTarget source = BOrdChannel.resolveOrd(sources.getJSONObject(i), cx);
      sourceObjects[i] = source.get();
    }
    final OrdTarget target = BOrdChannel.resolveOrd(targetObj, cx);
    BObject targetObject = target.get();
    // Without names the Mark gets only the objects.
    Mark mark = (names == null) ? new Mark(sourceObjects) : new Mark(sourceObjects, names);
    // The copy runs with the caller's context.
    final TransferResult result = mark.copyTo(targetObject, cx);

    out.object();
    // The reply holds only insertNames, in the order the transfer result returns them.
    out.key("insertNames").array();
    for (String insertName : result.getInsertNames())
      out.value(insertName);
    out.endArray();
    out.endObject();
  }

  @Override
  public String getChannelName()
  {
    return CHANNEL_NAME;
  }

////////////////////////////////////////////////////////////////
// JSON Constants
////////////////////////////////////////////////////////////////

  private static final String JSON_SOURCES = "sources";
  private static final String JSON_NAMES = "names";
  private static final String JSON_TARGET = "target";

  /**
   * Returned by getChannelName.
   */
  private static final String CHANNEL_NAME = "transfer";
}
