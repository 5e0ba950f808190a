/*
 * Charts a history to PDF when the op targets a history or a history extension. It builds a new
 * `BHistoryChart` loaded from that history and hands it to the inherited `export` for rendering.
 */
package com.tridium.history.pdf;

import com.tridium.history.ui.BHistoryChart;
import com.tridium.history.ui.HistoryUiUtil;

import javax.baja.history.BHistoryConfig;
import javax.baja.history.BHistoryId;
import javax.baja.history.BIHistory;
import javax.baja.history.ext.BHistoryExt;
import javax.baja.naming.BOrd;
import javax.baja.pdf.PdfOp;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BHistoryToChartPdf is a PDF exporter for history chart.
 *
 *
 */
public class BHistoryToChartPdf
    extends BAbstractHistoryChartToPdf
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BHistoryToChartPdf.class);

  @Override
  protected BHistoryChart getHistoryChart(PdfOp op)
  {
    BObject o = op.get();
    BIHistory history = null;
    if(o instanceof BIHistory)
    {
      history = (BIHistory)o;
    }
    else if(o instanceof BHistoryExt)
    {
      BHistoryExt ext = (BHistoryExt)o;
      // The extension is leased before its config is read.
      ext.lease(1);
      BHistoryConfig cfg = ext.getHistoryConfig();
      BHistoryId id = cfg.getId();
      BOrd base = ext.getAbsoluteOrd();
      // The history is reached by appending a "history: " query with the config's id to the
      // extension's absolute ord and resolving it. For example, an id of /station/temp gives the
      // query "history: /station/temp".
      BOrd ord = BOrd.make(base, "history: " + id);
      history = (BIHistory)ord.resolve().get();
    }

    // Any other target leaves `history` null, so null is returned.
    if(history == null) return null;
    else
    {
      BHistoryChart chart = new BHistoryChart();
      // The chart is loaded with facets from `HistoryUiUtil.makeSyncLoadFacets(op)` and returned
      // at once, with no readiness polling.
      chart.loadValue((BObject)history, HistoryUiUtil.makeSyncLoadFacets(op));
      return chart;
    }
  }

}
