package com.tridium.history.ui;

import com.tridium.bql.util.BDynamicTimeRange;
import com.tridium.workbench.util.CollectionTableModel;

import javax.baja.collection.BITable;
import javax.baja.history.BIHistory;
import javax.baja.history.ext.BHistoryExt;
import javax.baja.naming.BOrd;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.table.BTable;
import javax.baja.ui.table.DynamicTableModel;
import javax.baja.ui.table.TableModel;
import javax.baja.workbench.view.BWbView;

/**
 * BHistoryTable is the table view of a history: one row for each record of
 * the view's time range, one column for each field of the record.  A history
 * extension shows the table of its history.  The time range is the context's
 * "timeRange" facet, else all time.
 */
public class BHistoryTable
  extends BWbView
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BHistoryTable.class);

  /** The history shown, or null before a load. */
  public BIHistory getHistory() { return history; }

  /** The time range of the records shown. */
  public BDynamicTimeRange getRange() { return range; }

  /** The model of the table: the records, columns that can be hidden. */
  public TableModel getTableModel() { return model; }

  protected void doLoadValue(BObject value, Context cx)
    throws Exception
  {
    history = value instanceof BHistoryExt ? ((BHistoryExt)value).getHistory() : (BIHistory)value;
    range = rangeOf(cx);
    BITable<?> records = query(history, range, false);
    model = new DynamicTableModel(new CollectionTableModel(records, cx));
    setContent(new BTable(model));
  }

  /** The "timeRange" facet of the context, else all time. */
  static BDynamicTimeRange rangeOf(Context cx)
  {
    BObject r = cx == null ? null : cx.getFacet("timeRange");
    return r instanceof BDynamicTimeRange ? (BDynamicTimeRange)r : BDynamicTimeRange.DEFAULT;
  }

  /** The records of the history in the range, as its ord query gives them (with deltas if asked). */
  static BITable<?> query(BIHistory history, BDynamicTimeRange range, boolean delta)
  {
    String q = history.getAbsoluteOrd() + "?" + range.toOrdParams() + (delta ? ";delta=true" : "");
    return (BITable<?>)BOrd.make(q).get();
  }

  private BIHistory history;
  private BDynamicTimeRange range = BDynamicTimeRange.DEFAULT;
  private TableModel model = new DynamicTableModel(new EmptyModel());

  private static class EmptyModel extends TableModel
  {
    public int getRowCount() { return 0; }
    public int getColumnCount() { return 0; }
    public String getColumnName(int col) { return ""; }
    public Object getValueAt(int row, int col) { return null; }
  }
}
