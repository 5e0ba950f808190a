package javax.baja.hx.table;

import javax.baja.hx.HxOp;
import javax.baja.io.HtmlWriter;

/**
 * Table renders a TableModel as an HTML table.
 */
public class Table
{       
////////////////////////////////////////////////////////////////
// Construction
////////////////////////////////////////////////////////////////
  
  /**
   * Constructor.
   */
  public Table(TableModel model)
  {  
    // The table starts with a default renderer, visible header and width "100%".
    this.model = model;
  }  
   
////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////
   
  /**
   * Get the renderer.
   */
  public TableRenderer getRenderer() { return renderer; }
  
  /**
   * Set the renderer to use.
   */
  public void setRenderer(TableRenderer r) { renderer = r; }
  
  /**
   * Is the header visible.
   */
  public boolean getHeaderVisible() { return headerVisible; }
  
  /**
   * Set the header visible.
   */
  public void setHeaderVisible(boolean v) { headerVisible = v; }
  
  /**
   * Get the width to use.
   */
  public String getWidth() { return width; }

  /**
   * Set the width to use.
   */
  public void setWidth(String width) { this.width = width; }
  
////////////////////////////////////////////////////////////////
// Rendering
////////////////////////////////////////////////////////////////

  /**
   * Render the table.
   */
  public void write(HxOp op)
    throws Exception
  {                 
    // The model is handed to the renderer on every write, so a renderer set later still renders
    // this table's model.
    renderer.setModel(model);

    // model data
    int groupCount = model.getGroupCount();
    int colCount = model.getColumnCount();
    // Group headers are written only when the model asks for them; rows are written per group
    // either way.
    boolean showGroups = model.getGroupHeaderVisible();
    
    // write out the table
    HtmlWriter out = op.getHtmlWriter();
    // The width attribute is taken from the width property.
    out.w("<table width='" + width + "' cellspacing='0' cellpadding='0'>");

    // column headers
    if (headerVisible)
    {
      out.w("<tr>");
      for(int col=0; col<colCount; ++col)
        renderer.writeHeader(col, op);
      out.w("</tr>");
    }

    // each group
    for(int group=0; group<groupCount; ++group)
    {                 
      // group header
      if (showGroups)
      {
        out.w("<tr>");
        renderer.writeGroup(group, op);
        out.w("</tr>");
      }
    
      // each row
      int rowCount = model.getRowCount(group);
      for(int row=0; row<rowCount; ++row)
      {                                 
        // each cell
        out.w("<tr>");
        for(int col=0; col<colCount; ++col)
          renderer.writeCell(group, row, col, op);
        out.w("</tr>");
      }
    }
    
    // end table
    out.w("</table>");
  }
  
////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////    
  
  protected TableRenderer renderer = new TableRenderer();
  protected TableModel model;
  private boolean headerVisible = true;
  private String width = "100%";
  private boolean hgridVisible = true;
  private boolean vgridVisible = true;

}
