/*
 * Turns a history table widget into a PDF flow pane stacked as a name label, a range label, a
 * blank spacer and a table. The range text is built from the widget's range and the PDF op, and
 * the name label's font comes from the "pdf" lexicon. The table wraps the widget's own model in a
 * delegating Model. A failure to read the range is logged, and nothing is added.
 */
package com.tridium.history.pdf;

import com.tridium.bql.util.BDynamicTimeRange;
import com.tridium.history.BHistory;
import com.tridium.history.ui.BHistoryTable;
import com.tridium.pdf.BPdfFlowPane;
import com.tridium.pdf.PdfUtil;

import java.util.logging.Level;

import javax.baja.gx.BFont;
import javax.baja.pdf.PdfOp;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BLabel;
import javax.baja.ui.BWidget;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.table.BTable;
import javax.baja.ui.table.TableModel;
import javax.baja.util.Lexicon;

/**
 * BPdfHistoryTable
 */
public class BPdfHistoryTable
  extends BPdfFlowPane
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BPdfHistoryTable.class);

  @Override
  public void fromWidget(BWidget widget, PdfOp op)
  {
    // Any other widget type is ignored and adds nothing to the pane.
    if(!(widget instanceof BHistoryTable))
      return;

    BHistoryTable history = (BHistoryTable)widget;

    BDynamicTimeRange historyRange;

    try
    {
      historyRange = history.getRange();
    }
    catch (Exception e)
    {
      PdfUtil.log.log(Level.SEVERE, e.getMessage(), e);
      return;
    }

    // A null history still produces a label, reading just "history:" with an empty name.
    BLabel name = new BLabel("history:" + (history.getHistory() == null ? "" :
      history.getHistory().getNavDisplayName(BHistory.FULL_DISPLAY_NAME_CX)));
    BLabel range = new BLabel(BAbstractHistoryTableToPdf.getRangeStr(historyRange, op));

    name.setFont(BFont.make(pdfLex.getText("pdf.propertySheetToPdf.font")));
    name.setHalign   (BHalign.left);
    range.setHalign  (BHalign.left);

    // The table reads through the wrapper, so it shows the widget's own rows and columns.
    BTable table = new BTable(new Model(history.getTableModel()));

    add(null, name);
    add(null, range);
    add(null, new BLabel(""));
    add(null, table);

    setupPane();
  }

  /**
   * Only the column count, row count, column names and cell values are forwarded; any other
   * TableModel behavior comes from the base class.
   */
  class Model
    extends TableModel
  {
    Model(TableModel orig)
    {
      this.orig = orig;
    }
    /**
     * Each read goes to this model when it is called, so values are not copied into the wrapper.
     */
    TableModel orig;
    public int getColumnCount() { return orig.getColumnCount(); }
    public int getRowCount() { return orig.getRowCount(); }
    public String getColumnName(int col) { return orig.getColumnName(col); }
    public Object getValueAt(int row, int col) { return orig.getValueAt(row, col); }
  }

//////////////////////////////////////////////////////////////////////////
// Attributes
//////////////////////////////////////////////////////////////////////////

  private static Lexicon pdfLex = Lexicon.make("pdf");

}
