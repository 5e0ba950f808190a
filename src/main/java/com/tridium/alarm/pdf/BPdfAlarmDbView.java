/*
 * Exports an alarm database view to PDF as a vertical flow: a title label, a label for the query
 * time range, a blank spacer and a table. fromWidget re-runs the view's query and reads its range,
 * then builds the labels and the table. It adds them in that order and calls setupPane last. The
 * table is backed by Model, which forwards every call to the view's own table model rather than
 * copying its rows.
 */
package com.tridium.alarm.pdf;

import com.tridium.alarm.ui.BAlarmDbView;
import com.tridium.bql.util.BDynamicTimeRange;
import com.tridium.pdf.BPdfFlowPane;
import com.tridium.pdf.PdfUtil;

import java.util.logging.Level;

import javax.baja.gx.BFont;
import javax.baja.nre.annotations.AgentOn;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.pdf.PdfOp;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.timezone.BTimeZone;
import javax.baja.ui.BLabel;
import javax.baja.ui.BWidget;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.table.BTable;
import javax.baja.ui.table.TableModel;
import javax.baja.util.Lexicon;

/**
 * This object is responsible for exporting the BAlarmDbView widget to pdf.
 */
@NiagaraType
  (
    agent = @AgentOn(types = "alarm:AlarmDbView")
  )
public class BPdfAlarmDbView
  extends BPdfFlowPane
{
  /*-
  class BPdfAlarmDbView
  {
    properties
    {
    }
  }
  -*/

  /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
/*@ $com.tridium.alarm.pdf.BPdfAlarmDbView(1940041566)1.0$ @*/

  //region Type

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BPdfAlarmDbView.class);

  //endregion Type

  /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
////////////////////////////////////////////////////////////////
// PdfOp methods
////////////////////////////////////////////////////////////////

  /**
   * Create a label with the view's type display name, a label with
   * the current range, and then create a table and
   * export it to pdf.
   */
  public void fromWidget(BWidget widget, PdfOp op)
  {
    // Any other widget type is ignored and leaves the pane empty.
    if (!(widget instanceof BAlarmDbView))
      return;

    BAlarmDbView alarmDb = (BAlarmDbView)widget;
    // The query runs before the table model is read, so the exported rows come from this query.
    alarmDb.doQuery();

    BDynamicTimeRange alarmDbRange;

    // If the range cannot be read, the error is logged at SEVERE and nothing is added to the pane.
    try
    {
      alarmDbRange = alarmDb.getRange();
    }
    catch(Exception e)
    {
      PdfUtil.log.log(Level.SEVERE, e.getMessage(), e);
      return;
    }

    BLabel name = new BLabel(alarmDb.getTypeDisplayName(null));
    // The PdfOp is passed as the formatting context for the start and end times.
    BLabel range = new BLabel(getRangeStr(alarmDbRange, op));

    // Only the title label gets the font named in the pdf lexicon; the range label keeps its
    // default.
    name.setFont(BFont.make(pdfLex.getText("pdf.propertySheetToPdf.font")));
    name.setHalign(BHalign.left);
    range.setHalign(BHalign.left);

    TableModel model = alarmDb.getTable().getModel();
    BTable table = new BTable(new Model(model));

    add(null, name);
    add(null, range);

    // spacer
    add(null, new BLabel(""));

    add(null, table);
    // This is called only after all four children have been added.
    setupPane();
  }

  // Resolves the dynamic range against the current time, in the time zone of the range's fixed
  // start time. A resolved start gives "start  to  ", and a missing or null start gives the epoch
  // text. A resolved end is then appended, and a missing or null end gives the now text. For
  // example, a range with a start but no end yields "<start>  to  <now text>".
  private static String getRangeStr(BDynamicTimeRange range, Context cx)
  {
    BAbsTime now = BAbsTime.now();
    BTimeZone timeZone = range.getFixedStartTime().getTimeZone();
    BAbsTime start = range.getStartTime(now, timeZone);
    BAbsTime end = range.getEndTime(now, timeZone);
    StringBuilder s = new StringBuilder();

    if (start != null && !start.isNull())
    {
      s.append(start.toString(cx));
      s.append("  ").append(bqlLex.getText("dynamicTimeRangeFE.to")).append("  ");
    }
    else
    {
      s.append(bqlLex.getText("dynamicTimeRangeFE.epoch"));
    }

    if (end != null && !end.isNull())
    {
      s.append(end.toString(cx));
    }
    else
    {
      s.append(bqlLex.getText("dynamicTimeRangeFE.now"));
    }

    return s.toString();
  }

  /**
   * Model is for creating a class that can provide data
   * for the pdf table
   */
  class Model
    extends TableModel
  {
    /**
     * orig is the view's live model, so the counts, names and values seen here are whatever it
     * reports when the table reads them.
     */
    Model(TableModel orig)
    {
      this.orig = orig;
    }

    public int getColumnCount()
    {
      return orig.getColumnCount();
    }

    public int getRowCount()
    {
      return orig.getRowCount();
    }

    public String getColumnName(int col)
    {
      return orig.getColumnName(col);
    }

    public Object getValueAt(int row, int col)
    {
       return orig.getValueAt(row, col);
    }

    TableModel orig;
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private static Lexicon bqlLex = Lexicon.make("bql");
  // Both lexicons are created once per class and shared by every instance.
  private static Lexicon pdfLex = Lexicon.make("pdf");
}
