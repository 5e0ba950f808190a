/*
 * Renders the mobile history chart page from a fixed Velocity template and fills the view info
 * JSON under the key "history". A navigation node target gets a small JSON object built here from
 * its display name and the request ORD. Any other target goes to the table view's shared encoder,
 * which resolves a real history, checks read permission and may throw.
 */
package com.tridium.mobile.history;

import com.tridium.json.JSONObject;
import com.tridium.mobile.BVelocityMobileAppView;

import javax.baja.naming.BOrd;
import javax.baja.nav.BINavNode;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.web.WebOp;

/**
 * Provides a mobile chart view for a history.
 *
 */
public final class BMobileHistoryAppChartView
  extends BVelocityMobileAppView
{

////////////////////////////////////////////////////////////////
// Factories and constructors
////////////////////////////////////////////////////////////////

  public static final BMobileHistoryAppChartView INSTANCE = new BMobileHistoryAppChartView();

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BMobileHistoryAppChartView.class);

////////////////////////////////////////////////////////////////
//  Overrides
////////////////////////////////////////////////////////////////

  @Override
  public Type getMobileAppType() {
    // Ties the chart view to the history app type, the same as the table and navigation views.
    return BMobileHistoryApp.TYPE;
  }

  @Override
  protected void doInitNiagaraViewInfo(final JSONObject obj, final WebOp op)
    throws Exception
  {
    // A nav node has no history id to report, so only its display name and the request ORD, sent
    // as the query, are written.
    if (op.get() instanceof BINavNode) {
      // Formulate the history JSON here from the nav node and the ORD
      final JSONObject histJson = new JSONObject();
      histJson.put("displayName",((BINavNode)op.get()).getNavDisplayName(op));
      histJson.put("query", op.getOrd());

      obj.put("history", histJson);
    } else {
      // Expect to get a history
      BMobileHistoryAppTableView.encodeHistoryToJson(obj, op);
    }

  }

  @Override
  public BOrd getTemplateFileOrd(final WebOp op) {
    return BOrd.make("module://mobile/rc/history/chart/historyChart.vm");
  }

}
