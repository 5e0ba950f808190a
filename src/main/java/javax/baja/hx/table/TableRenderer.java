package javax.baja.hx.table;

import javax.baja.hx.HxOp;
import javax.baja.io.HtmlWriter;

/**
 * TableRenderer is used by Table to plot each cell.
 */
public class TableRenderer
{
////////////////////////////////////////////////////////////////
// Rendering
////////////////////////////////////////////////////////////////
  
  /**
   * Write a column header cell.
   */
  public void writeHeader(int col, HxOp op)
    throws Exception
  {        
    int colCount  = getModel().getColumnCount();
    HtmlWriter out = op.getHtmlWriter();
    out.w("<td ");
    // The last column takes the remaining width.
    if (col == colCount-1) out.w("width='100%' ");
    out.attr("class", "tableHeader").w(">");
    out.safe(getModel().getColumnName(col, op));
    out.w("</td>");
  }
  
  /**
   * Write a group header cell.
   */
  public void writeGroup(int group, HxOp op)
    throws Exception
  {
    HtmlWriter out = op.getHtmlWriter();
    out.w("<td");
    // A group header cell spans all columns.
    out.attr(" colspan", getModel().getColumnCount());
    out.attr(" class", "tableGroup").w(">");
    out.safe(getModel().getGroupName(group, op));
    out.w("</td>");
  }
  
  /**
   * Write a data cell.
   */
  public void writeCell(int group, int row, int col, HxOp op)
    throws Exception
  {
    // model and cell value
    Object value = this.model.getValueAt(group, row, col, op);
    
    // grid line styles
    TableModel model = getModel();
    int rowCount = model.getRowCount(group);
    int colCount = model.getColumnCount();  
    String cls = "tableCell tableHgrid";
    // Every cell gets a horizontal grid line; all but the last column also get a vertical one.
    if (col < colCount-1) cls += " tableVgrid";
    
    // cell markup
    HtmlWriter out = op.getHtmlWriter();
    out.w("<td ");
    if (col == colCount-1) out.w("width='100%' ");
    out.attr("class", cls).w(">");
    writeCellValue(value, group, row, col, op);
    out.w("</td>");
  }
  
  /**
   * Write the value for a cell.
   */
  public void writeCellValue(Object value, int group, int row, int col, HxOp op)
    throws Exception
  {
    HtmlWriter out = op.getHtmlWriter();
    // String.valueOf never returns null, so a null value renders as the text "null"; only an empty
    // string becomes a non-breaking space to keep the cell from collapsing.
    String str = String.valueOf(value);
    if (str != null && str.length() == 0)
      out.w("&nbsp;");
    else
      out.safe(str);
  }
  
////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  /**
   * Get the assigned model.
   */
  public TableModel getModel() { return model; }
  
  /**
   * Set the model.
   */
  void setModel(TableModel model) { this.model = model; }
  
  private TableModel model;

}
