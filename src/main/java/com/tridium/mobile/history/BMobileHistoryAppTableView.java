package com.tridium.mobile.history;

import com.tridium.json.JSONException;
import com.tridium.json.JSONObject;
import com.tridium.mobile.BVelocityMobileAppView;

import javax.baja.history.BHistoryService;
import javax.baja.history.BIHistory;
import javax.baja.history.HistoryQuery;
import javax.baja.history.HistorySpaceConnection;
import javax.baja.history.ext.BHistoryExt;
import javax.baja.naming.BOrd;
import javax.baja.naming.OrdQuery;
import javax.baja.security.PermissionException;
import javax.baja.sys.BObject;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.web.WebOp;

/**
 * Provides a mobile table view for a history.
 *
 */
public final class BMobileHistoryAppTableView
  extends BVelocityMobileAppView
{

////////////////////////////////////////////////////////////////
// Factories and constructors
////////////////////////////////////////////////////////////////

  public static final BMobileHistoryAppTableView INSTANCE = new BMobileHistoryAppTableView();

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BMobileHistoryAppTableView.class);

  @Override
  public Type getMobileAppType() {
    return BMobileHistoryApp.TYPE;
  }

  @Override
  protected void doInitNiagaraViewInfo(final JSONObject obj, final WebOp op)
    throws Exception
  {
    // Throws if the request does not resolve to a readable history.
    encodeHistoryToJson(obj, op);
  }

  @Override
  public BOrd getTemplateFileOrd(final WebOp op) {
    return BOrd.make("module://mobile/rc/history/table/historyTable.vm");
  }

  /**
   * Puts a "history" object with id, displayName and query into obj. Throws if no history is found
   * or the caller lacks read permission.
   */
  static void encodeHistoryToJson(final JSONObject obj, final WebOp op) throws JSONException {
    BIHistory history = null;
    HistoryQuery query = null;


    OrdQuery queries[] = op.getOrdQueries();
    for (int i = 0; i < queries.length; i++) {
      // Only the first history query in the ORD is used; later ones are ignored.
      if (queries[i] instanceof HistoryQuery) {
        query = (HistoryQuery)queries[i];
        break;
      }
    }

    /*
      Get the history instance from the request. It may have a target ORD
      pointing to a HistoryExt or it may have an ORD query pointing to a
      history name on a HistoryDatabase.
    */
    if (query == null) {
      // No history ORD query, so we better have a history in the target ORD
      final BObject histObj = op.get();
      // Without a query, only a history extension can supply the history; any other target throws.
      if (histObj instanceof BHistoryExt) {
        final BHistoryExt histExt = (BHistoryExt)histObj;
        history = histExt.getHistory();
        if (history == null) {
          throw new BajaRuntimeException("Unsupported history source: " + op.getOrd());
        }

        // Build up a query against this history
        final StringBuffer queryBuff = new StringBuffer();
        // The query is made from the history id alone, so it covers every record in the history.
        queryBuff.append(history.getId().encodeToString());

        query = new HistoryQuery(queryBuff.toString());
      } else {
        throw new RuntimeException("Could not retrieve a BIHistory from: " + histObj.getType());
      }
    } else {
      // have a history query
      final BHistoryService histService = (BHistoryService)Sys.getService(BHistoryService.TYPE);
      // The connection is closed by try-with-resources even when the lookup throws.
      try (final HistorySpaceConnection conn = histService.getDatabase().getConnection(null)) {
        history = conn.getHistory(query.getHistoryId());
      }
    }

    if (history == null) {
      // A query naming an unknown history id ends up here.
      throw new BajaRuntimeException("Unsupported history source: " + op.getOrd());
    }

    // Verify permissions to read from the history
    if (!history.canRead(op)) {
      // Checked after lookup so no id or name of an unreadable history is returned.
      throw new PermissionException("Invalid security permissons to read history: " + history.getId());
    }

    final JSONObject histJson = new JSONObject();
    histJson.put("id", history.getId().encodeToString());
    histJson.put("displayName", history.getNavDisplayName(op));
    // Sent so the page can request records for the same history.
    histJson.put("query", query.toString());

    obj.put("history", histJson);

  }
}
