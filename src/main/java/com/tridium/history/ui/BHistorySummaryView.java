/*
 * Shows a read-only summary of one history: its record count and first and last timestamps in a
 * status box, with its configuration shown below in a BConfigDisplay. The constructor builds the
 * widget tree once, using placeholder values. doLoadValue then turns the loaded object into a
 * history, either directly or through a history extension's ord. It reads the summary over a
 * history space connection, pushes each value into its matching editor, and then relays out.
 */
package com.tridium.history.ui;

import javax.baja.history.BHistoryConfig;
import javax.baja.history.BHistoryId;
import javax.baja.history.BHistorySpace;
import javax.baja.history.BHistorySummary;
import javax.baja.history.BIHistory;
import javax.baja.history.HistorySpaceConnection;
import javax.baja.history.ext.BHistoryExt;
import javax.baja.naming.BOrd;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BFacets;
import javax.baja.sys.BInteger;
import javax.baja.sys.BObject;
import javax.baja.sys.BasicContext;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BLabel;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.enums.BValign;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.util.Lexicon;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;
import javax.baja.workbench.view.BWbView;

/**
 * BHistorySummaryView displays the status and configuration
 * information for a history.
 */
public class BHistorySummaryView
  extends BWbView
{

  /**
   * Initialize this view.
   */
  public BHistorySummaryView()
  {
    BEdgePane ep = new BEdgePane();

    // Two columns, so each pair of adds puts a label on the left and its read-only editor on the
    // right.
    BGridPane top = new BGridPane(2);
    top.setHalign(BHalign.left);
    top.setValign(BValign.top);
    top.setColumnAlign(BHalign.left);
    top.setRowAlign(BValign.top);
    top.setColumnGap(15);

    // number of records

    top.add(null, new BLabel(lex.getText("recordCount")));
    // Made for a zero integer so that makeFor yields an integer editor; doLoadValue later replaces
    // the zero with the real count.
    recCount = BWbFieldEditor.makeFor(BInteger.make(0));
    recCount.setReadonly(true);
    top.add("recCount", recCount);

    // first timestamp

    top.add(null, new BLabel(lex.getText("firstTimestamp")));
    firstTs = BWbFieldEditor.makeFor(BAbsTime.DEFAULT);
    firstTs.setReadonly(true);
    top.add("firstTs", firstTs);

    // last timestamp

    top.add(null, new BLabel(lex.getText("lastTimestamp")));
    lastTs = BWbFieldEditor.makeFor(BAbsTime.DEFAULT);
    lastTs.setReadonly(true);
    top.add("lastTs", lastTs);

    ep.setTop(new BBorderPane(top, lex.getText("status")));

    BEdgePane center = new BEdgePane();
    cfg = new BConfigDisplay();
    center.setTop(new BBorderPane(cfg, lex.getText("configuration")));

    ep.setCenter(center);
    setContent(ep);
  }


  @Override
  public Type getType() { return TYPE; }

  public static final Type TYPE = Sys.loadType(BHistorySummaryView.class);

  @Override
  protected void doLoadValue(BObject obj, Context cx)
  {
    BIHistory history = getHistory(obj);
    if (history == null) return;

    // create a time zone context for formatting our abs times
    BHistoryConfig config = history.getConfig();
    // Timestamps are formatted in the history's own configured time zone and include seconds,
    // while the record count keeps the plain context.
    Context timeContext = new BasicContext(cx,
      BFacets.make("TimeZone", config.getTimeZone(), "showSeconds", BBoolean.TRUE));

    BHistorySpace space = (BHistorySpace)history.getSpace();
    // Try-with-resources closes the connection even when reading the summary throws.
    try (HistorySpaceConnection conn = space.getConnection(cx))
    {
      BHistorySummary s = conn.getSummary(history);
      recCount.loadValue(BInteger.make(s.getRecordCount()), cx);
      firstTs.loadValue(s.getFirstTimestamp(), timeContext);
      lastTs.loadValue(s.getLastTimestamp(), timeContext);
    }

    // config
    cfg.loadValue(config);

    // Relays out so the panes fit the newly loaded values.
    relayout();
  }

  protected BIHistory getHistory(BObject obj)
  {
    // A history is returned as is, and a history extension is resolved to its history. Anything
    // else gives null, and doLoadValue then leaves the view unchanged.
    if (obj instanceof BIHistory) return (BIHistory)obj;

    if (obj instanceof BHistoryExt)
    {
      BHistoryExt ext = (BHistoryExt)obj;
      // Leases the extension to depth one before its config and ord are read.
      ext.lease(1);
      BHistoryConfig cfg = ext.getHistoryConfig();
      BHistoryId id = cfg.getId();
      BOrd p = ext.getAbsoluteOrd();
      // Appends a history query carrying the config's id to the extension's absolute ord;
      // resolving that ord yields the history.
      BOrd h = BOrd.make(p, "history: " + id);
      return (BIHistory)h.resolve().get();
    }
    return null;
  }

  private static Lexicon lex = Lexicon.make("history");
  private BConfigDisplay cfg;
  private BWbFieldEditor firstTs;
  private BWbFieldEditor lastTs;
  private BWbFieldEditor recCount;
}
