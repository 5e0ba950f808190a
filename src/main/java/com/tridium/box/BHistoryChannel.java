/*
 * BOX channel "history" that runs three write operations on the station's history database:
 * clearing all records, clearing records older than a time, and deleting whole histories. service
 * picks the operation by key and casts the body either to a JSONArray of ORD strings or to a
 * JSONObject holding "ords" and "before". Each operation opens a database connection with the
 * BoxOp as context, closes it through try-with-resources, and then writes true. Keys it does not
 * know return false to report that they were not handled.
 */
package com.tridium.box;

import com.tridium.box.json.BoxWriter;
import com.tridium.json.JSONArray;
import com.tridium.json.JSONObject;

import java.io.IOException;

import javax.baja.history.BHistoryService;
import javax.baja.history.db.BHistoryDatabase;
import javax.baja.history.db.HistoryDatabaseConnection;
import javax.baja.naming.BOrd;
import javax.baja.nre.annotations.NiagaraSlots;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BoxChannel used to access station history service.
 *
 *
 */
@NiagaraType
@NiagaraSlots
public final class BHistoryChannel
    extends BBoxChannel
{
  @Override
  public Type getType()
  {
    return TYPE;
  }

  public static final Type TYPE = Sys.loadType(BHistoryChannel.class);

////////////////////////////////////////////////////////////////
// Channel
////////////////////////////////////////////////////////////////

  @Override
  public String getChannelName()
  {
    return "history";
  }

////////////////////////////////////////////////////////////////
// BBoxChannel
////////////////////////////////////////////////////////////////

  @Override
  public boolean service(String key, Object body, BoxWriter out, BoxOp op) throws Exception
  {
    // A body of the wrong JSON shape for its key fails the cast with a ClassCastException, which
    // propagates to the caller.
    switch(key)
    {
      case "clearAllRecords":
        clearAllRecords((JSONArray)body, out, op);
        break;
      case "clearOldRecords":
        clearOldRecords((JSONObject)body, out, op);
        break;
      case "deleteHistories":
        deleteHistories((JSONArray)body, out, op);
        break;
      default:
        return false;
    }
    return true;
  }

////////////////////////////////////////////////////////////////
// History
////////////////////////////////////////////////////////////////

  private void clearAllRecords(JSONArray ordArray, BoxWriter out, BoxOp op)
  {
    BHistoryService service = (BHistoryService)Sys.getService(BHistoryService.TYPE);
    BHistoryDatabase db = service.getDatabase();
    // The BoxOp serves as the connection's context, so the request's context reaches the database.
    try (HistoryDatabaseConnection conn = db.getDbConnection(op))
    {
      conn.clearAllRecords(decodeOrds(ordArray));
    }
    // true is written only after the connection has closed without an exception; errors propagate
    // and nothing is written.
    out.value(true);
  }

  private void clearOldRecords(JSONObject data, BoxWriter out, BoxOp op) throws IOException
  {
    BHistoryService service = (BHistoryService)Sys.getService(BHistoryService.TYPE);
    BHistoryDatabase db = service.getDatabase();
    try (HistoryDatabaseConnection conn = db.getDbConnection(op))
    {
      // "before" is parsed from BAbsTime's string encoding, and records older than that time are
      // cleared for each listed history.
      conn.clearOldRecords(decodeOrds(data.getJSONArray("ords"))
          , (BAbsTime)BAbsTime.DEFAULT.decodeFromString(data.getString("before")));
    }
    out.value(true);
  }

  private void deleteHistories(JSONArray ordArray, BoxWriter out, BoxOp op)
  {
    BHistoryService service = (BHistoryService)Sys.getService(BHistoryService.TYPE);
    BHistoryDatabase db = service.getDatabase();
    try (HistoryDatabaseConnection conn = db.getDbConnection(op))
    {
      conn.deleteHistories(decodeOrds(ordArray));
    }
    out.value(true);
  }

  private BOrd[] decodeOrds(JSONArray ordArray)
  {
    // For example, ["a","b"] yields two BOrds made with BOrd.make; an empty array yields an empty
    // array, which is passed on unchanged.
    BOrd[] ords = new BOrd[ordArray.length()];
    for(int i=0; i<ordArray.length(); ++i)
    {
      ords[i] = BOrd.make(ordArray.getString(i));
    }
    return ords;
  }

}
