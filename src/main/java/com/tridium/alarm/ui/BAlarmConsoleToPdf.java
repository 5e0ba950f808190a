/*
 * Exports an alarm console view as a PDF report. export reads the console's source table and
 * selection, writes a header with the recipient name and the current time, then adds one section
 * per row. Each section is a source label with the row icon and a two-column attribute/value
 * table, followed by wrapped labels for any long message text and for notes. The helpers share the
 * op, doc and pane fields set at the start of export. They also share msgTxt, notesTxt and
 * showAlarmData, which buildColumnsAndValues fills and makeRecord reads.
 */
package com.tridium.alarm.ui;

import com.tridium.alarm.BConsoleRecipient;
import com.tridium.pdf.BPdfFlowPane;
import com.tridium.pdf.BWidgetToPdf;
import com.tridium.pdf.gx.PdfDocument;

import java.util.ArrayList;

import javax.baja.alarm.BAlarmRecord;
import javax.baja.gx.BFont;
import javax.baja.gx.Insets;
import javax.baja.pdf.BPdfExporter;
import javax.baja.pdf.PdfOp;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BFacets;
import javax.baja.sys.BString;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BLabel;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.table.BTable;
import javax.baja.ui.table.TableModel;
import javax.baja.ui.table.TableSelection;
import javax.baja.util.BFormat;
import javax.baja.util.Lexicon;
import javax.baja.workbench.view.BIWbViewExporter;

public class BAlarmConsoleToPdf extends BPdfExporter implements BIWbViewExporter {

///////////////////////////////////////////////////////////////////////////////
// Properties
///////////////////////////////////////////////////////////////////////////////

  public static final Property showAllColumns = newProperty(0, false, null);
  /**
   * When true, columns are read through getColumnNames and getRowValues instead of getColumnCount,
   * getColumnName and getValueAt.
   */
  public boolean getShowAllColumns() { return getBoolean(showAllColumns); }
  public void setShowAllColumns(boolean v) { setBoolean(showAllColumns, v, null); }

////////////////

  public static final Property showOnlySelectedRows = newProperty(0, false, null);
  /**
   * When true, export only writes rows the console's table selection marks as selected.
   */
  public boolean getShowOnlySelectedRows() { return getBoolean(showOnlySelectedRows); }
  public void setShowOnlySelectedRows(boolean v) { setBoolean(showOnlySelectedRows, v, null); }

///////////////////////////////////////////////////////////////////////////////
// Type
///////////////////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAlarmConsoleToPdf.class);

///////////////////////////////////////////////////////////////////////////////
// Export
///////////////////////////////////////////////////////////////////////////////

  /**
   * Export implementation
   */
  public void export(PdfOp op)
    throws Exception
  {
    // The op is kept in a field because the helpers pass it to toString as the formatting context.
    this.op = op;
    BAlarmConsole console = (BAlarmConsole)op.get();
    TableModel model = console.sourceTable.getModel();
    TableSelection selection = console.sourceTable.getController().getSelection();
    
    BWidgetToPdf exporter = new BWidgetToPdf();
    // doc must exist before any row is built, because split reads its margins and page size.
    doc = new PdfDocument(op.getOutputStream(), op.getWidth(), op.getHeight());
    pane = new BPdfFlowPane();
    makeHeader(console.recipient);
    for (int i = 0; i < model.getRowCount(); i++) {
      // This reduces to: every row when the flag is off, otherwise only the selected rows.
      if (!getShowOnlySelectedRows() || (getShowOnlySelectedRows() && selection.isSelected(i))) {
        makeRecord(model, i);
      }
    }
    // The pane is set up only after every label and table has been added, and then it is rendered
    // into the document.
    pane.setupPane();
    exporter.renderDocument(pane, doc, op);
  }

  /**
   * Creates the header for the selected alarms.
   */
  private void makeHeader(BConsoleRecipient recipient) {
    BFont headerFont = BFont.make(lex.getText("alarmConsoleToPdf.font.reportHeader"));
    BFont normal = BFont.make(lex.getText("alarmConsoleToPdf.font.normal"));
    
    BLabel rec = new BLabel(lex.getText("alarmConsoleToPdf.header") + " " + recipient.getDisplayName(op));
    rec.setHalign(BHalign.left);
    rec.setFont(headerFont);
    pane.add(null, rec);
    
    BLabel ts = new BLabel(BAbsTime.now().toString(op), normal, BHalign.left);
    pane.add(null, ts);
  }

  /**
   * Creates a section for a specific record.
   */
  private void makeRecord(TableModel model, int row) {
    // create and add source label
    notesTxt = null;
    // Both texts are reset for each record, so a message or note from one row never carries into
    // the next.
    msgTxt = null;
    BAlarmRecord record = (BAlarmRecord)model.getSubject(row);
    
    StringBuffer sb = new StringBuffer();
    // A non-default "sourceName" in the alarm data is used as a BFormat pattern evaluated against
    // the record; otherwise the raw source value is printed.
    BString src = (BString)record.getAlarmData().get("sourceName");
    if (src != null && src != BString.DEFAULT)
      sb.append(BFormat.make(src.toString(op)).format(record));
    else
      sb.append(record.get(BAlarmRecord.source).toString(op));
    // The label reads "source - sourceState / ackState".
    sb.append(" - ").append(record.getSourceState().toString(op)).append(" / ");
    sb.append(record.getAckState().toString(op));
    
    BLabel source = new BLabel(sb.toString(), BFont.make(lex.getText("alarmConsoleToPdf.font.source")), BHalign.left);
    source.setImage(model.getRowIcon(row));
    
    
    ArrayList<String> columnNames = new ArrayList<String>();
    ArrayList<Object> values = new ArrayList<Object>();
    buildColumnsAndValues(columnNames, values, model, row);
    
    // showAlarmData is set by buildColumnsAndValues when it meets an "Alarm Data" column, so that
    // column is replaced by one row per alarm data key.
    if (showAlarmData) {
      BFacets alarmData = record.getAlarmData();
      String[] keys = alarmData.list();
      // Add a blank line
      columnNames.add("");
      values.add("");
      for (int j=0; j<keys.length; j++) {
        String value = alarmData.get(keys[j]).toString(op);
        // Notes are not put in the table; they are printed afterwards as wrapped "Note" lines.
        if (keys[j].equals("notes"))
          notesTxt = value;
        else {
          columnNames.add("Alarm Data (" + keys[j] + ")");
          // Example: an 80-character msgText keeps its first 68 characters plus "...", giving 71
          // characters.
          if (keys[j].equals("msgText") && value.length() > MAXSTR)
            value = value.substring(0, MAXSTR - 2) + "...";
          values.add(value);
        }
      }
    }
    // Each collected name becomes column 0 of a row and its value column 1.
    BTable table = new BTable(new Model(columnNames, values));
    pane.add(null, new BLabel(""));
    pane.add(null, source);
    pane.add(null, table);
    
    // msgTxt is non-null only when the message was over MAXSTR or empty; the empty case prints
    // nothing because buildMultiLineLabels returns early.
    if (msgTxt != null)
      buildMultiLineLabels("Message", msgTxt, ' ');
    if (notesTxt != null) {
      pane.add(null, new BLabel(""));
      buildMultiLineLabels("Note", notesTxt, ' ');
    }
  }
  
  /**
   * Fills the parallel name and value lists for one row and sets msgTxt and showAlarmData as side
   * effects.
   */
  private void buildColumnsAndValues(ArrayList<String> columnNames, ArrayList<Object> values, TableModel model, int row) {
    if (getShowAllColumns()) {
      String[] colNames = model.getColumnNames();
      for (int i=0; i<colNames.length; i++) {
        String colName = colNames[i];
        // A message longer than 70 characters, or an empty one, is held in msgTxt and left out of
        // the table; any other message is cleared and stays in the table.
        if (colName.equals("Msg Text")) {
          msgTxt = model.getRowValues(row)[i].toString();
          // show in a new line 
          if (msgTxt.length() > MAXSTR || msgTxt.length() == 0)
            continue;
          msgTxt = null;
        }
        else if (colName.equals("Alarm Data")) {
          // The "Alarm Data" column itself is never shown; its facets are expanded later in
          // makeRecord.
          showAlarmData = true;
          continue;
        }
        columnNames.add(colName);
        values.add(model.getRowValues(row)[i]);
      }
    }
    else {
      for (int i=0; i<model.getColumnCount();i++) {
        String colName = model.getColumnName(i);
        if (colName.equals("Msg Text")) {
          msgTxt = model.getValueAt(row, i).toString();
          // show in a new line 
          if (msgTxt.length() > MAXSTR || msgTxt.length() == 0)
            continue;
          msgTxt = null;
        }
        else if (colName.equals("Alarm Data")) {
          showAlarmData = true;
          continue;
        }
        columnNames.add(colName);
        values.add(model.getValueAt(row, i));
      }
    }
  }
  
  /**
   * Prints nothing for null or empty text; otherwise the text is prefixed with the name, for
   * example "Message:  ", and wrapped to the page width.
   */
  private void buildMultiLineLabels(String name, String value, char sep) {
    if (value == null || value.length() == 0)
      return;
    StringBuffer sb = new StringBuffer();
    sb.append(name).append(":  ").append(value);
    
    BLabel[] lines = split(sb.toString(), sep);
    for (int i=0; i<lines.length; i++) {
      pane.add(null, lines[i]);
    }
      
  }
  
  /**
   * Breaks text into labels, each narrow enough for the page in the normal report font, preferring
   * breaks at sep.
   */
  private BLabel[] split(String value, char sep) {
    BFont font = BFont.make(lex.getText("alarmConsoleToPdf.font.normal"));
    Insets m = doc.getMargins();
    // The available width is the page width minus only the right margin.
    double pageWidth = doc.getPageSize().width - m.right;
    ArrayList<BLabel> lines = new ArrayList<BLabel>();
    String working = value;
    // Text already narrower than the width skips the loop and becomes one label.
    while(font.width(working) > pageWidth) {
      boolean hyphenate = false;
      int splitIndex = working.indexOf(sep, 0);
      // There is no separator, or the first word alone is too wide, so the text is cut mid-word.
      if (splitIndex == -1 || (font.width(working.substring(0, splitIndex)) > pageWidth)) {
        // Use a hyphen
        int tempIndex = 1;
        hyphenate = true;
        while(font.width(working.substring(0, tempIndex)) < pageWidth) {
          tempIndex++;
        }
        // tempIndex is the first prefix length at or beyond the width. The line keeps tempIndex-1
        // characters plus a hyphen; for example, tempIndex 40 gives 39 characters and "-".
        splitIndex = tempIndex - 2;
      }
      else {
        // try to fit more tokens
        int tempIndex = splitIndex;
        // Each candidate prefix includes its trailing separator. The loop grows it word by word
        // until the next one would not fit or no separator remains.
        String temp = working.substring(0, tempIndex + 1);
        while((font.width(temp) < pageWidth) && tempIndex != -1) {
          splitIndex = tempIndex;
          tempIndex = working.indexOf(sep, tempIndex + 1);
          temp = working.substring(0, tempIndex + 1);
        }
      }
      // A token line keeps its trailing separator, so the next line starts right after it.
      String line = working.substring(0, splitIndex + 1);
      if (hyphenate)
        line += "-";
      working = working.substring(splitIndex + 1);
      lines.add(new BLabel(line, font, BHalign.left));
    }
    // The remainder always gets its own label, so at least one label is returned.
    lines.add(new BLabel(working, font, BHalign.left));
    return lines.toArray(new BLabel[lines.size()]);
  }
  
  /**
   * A table model of two fixed columns, "Attribute" and "Value", with one row per name in the
   * lists.
   */
  class Model extends TableModel {
    public Model(ArrayList<String> columnNames, ArrayList<Object> values) {
      names = columnNames;
      this.values = values;
    }
    
    public int getRowCount() { return names.size(); }
    public int getColumnCount() { return cols.length; }
    public String getColumnName(int col) { return cols[col]; }
    /**
     * Column 0 gives the attribute name and any other column gives the value at the same index.
     */
    public Object getValueAt(int row, int col) { return col == 0? names.get(row) : values.get(row); }
    
    private String[] cols = { "Attribute", "Value" };
    private ArrayList<String> names = new ArrayList<String>();
    private ArrayList<Object> values = new ArrayList<Object>();
  }
  
  private String msgTxt = null;
  private String notesTxt = null;
  private boolean showAlarmData = false;
  
///////////////////////////////////////////////////////////////////////////////
// Instance Fields
///////////////////////////////////////////////////////////////////////////////

  private BPdfFlowPane pane;
  private PdfDocument doc;
  private PdfOp op;
  private static Lexicon lex = Lexicon.make("alarm");
  private static final int MAXSTR = 70;
}
