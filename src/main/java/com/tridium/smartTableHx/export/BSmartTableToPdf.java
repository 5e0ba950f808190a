/*
 * Renders table contents as one PDF with a header of the style's image and a timestamp, followed
 * by the table title and the table. export reads the BExportData from the op and sizes the page
 * from its resolved BPdfStyle. It builds a BTable over the inner Model, stacks the widgets in a
 * flow pane and hands the pane to BWidgetToPdf. Model reads cells from the export data's
 * TableContents on every call and keeps no rows of its own.
 */
package com.tridium.smartTableHx.export;

import com.tridium.pdf.BPdfFlowPane;
import com.tridium.pdf.BPdfGridPane;
import com.tridium.pdf.BWidgetToPdf;
import com.tridium.pdf.gx.PdfDocument;
import com.tridium.smartTableHx.TableContents;

import javax.baja.gx.BImage;
import javax.baja.pdf.BPdfExporter;
import javax.baja.pdf.PdfOp;
import javax.baja.sys.Clock;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BLabel;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.table.BTable;
import javax.baja.ui.table.TableModel;

/**
 * A PDF exporter for BSmartTableView.
 * 
 *
 */
public class BSmartTableToPdf
  extends BPdfExporter
{
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BSmartTableToPdf.class);

  public void export(PdfOp op) throws Exception 
  {
    BExportData data = (BExportData) op.get();
    BPdfStyle styles = data.getResolvedStyle();
    
    // Style sizes are scaled by 72 points per inch and truncated by the cast: an 8.5 by 11 style
    // gives 612 by 792.
    int height = (int) (styles.getPageHeight() * 72);
    int width  = (int) (styles.getPageWidth()  * 72);
    if (data.getLandscape())
    {
      // swap height and width
      int swap = height;
      // A 612 wide by 792 high page therefore becomes 792 wide by 612 high.
      height = width;
      width = swap;
    }
    
    PdfDocument doc = new PdfDocument(op.getOutputStream(), width, height);
    
    
    BTable table = new BTable(new Model(data, op));
    
    BLabel name = new BLabel(data.getTableTitleDisplay()); 
    name.setHalign(BHalign.left);
    
    name.setFont(styles.getTitle().getFont());
    name.setForeground(styles.getTitle().getForegroundColor().toBrush());
    name.setBackground(styles.getTitle().getBackgroundColor().toBrush());
    
    BPdfFlowPane flow = new BPdfFlowPane();
    BPdfGridPane grid = new BPdfGridPane();
    grid.setColumnCount(1);
    grid.setHalign(BHalign.make(BHalign.LEFT));
    // The one-column grid stacks the style image above the clock label.
    grid.add(null, new BLabel(styles.getImage()));
    
    // The current time is formatted with op as its context and wrapped in parentheses.
    BLabel clock = new BLabel("(" + Clock.time().toString(op) + ")", styles.getClock().getFont());
    clock.setForeground(styles.getClock().getForegroundColor().toBrush());
    clock.setBackground(styles.getClock().getBackgroundColor().toBrush());
    grid.add(null, clock);
    
    flow.add(null, grid);
    flow.add(null, name);
    // An empty label sits between the title and the table.
    flow.add(null, new BLabel());
    flow.add(null, table);
    
    // setupPane runs once every child is added and before rendering.
    flow.setupPane();
    BWidgetToPdf exporter = new BWidgetToPdf();
    exporter.renderDocument(flow, doc, op);
  }
  
  /**
   * This converts from a list of smartTable rows to a javax TableModel.  
   */
  class Model extends TableModel
  {
    private BExportData pdfData;
    private Context context;

    public Model(BExportData pdfData, Context context)
    {
      this.pdfData = pdfData;
      this.context = context;
    }

    /**
     * Counts every row in the contents; the tr.hidden flag that the CSV export checks is not
     * consulted here.
     */
    public int getRowCount() 
    { 
      return pdfData.getTableContents().tr.size();
    }
    
    public int getColumnCount() 
    { 
      int size = pdfData.getTableContents().columns.td.size();
      // With no header cells the column count comes from the first row: no headers and a first row
      // of 4 cells gives 4, and no headers and no rows gives 0.
      if (size == 0 && pdfData.getTableContents().tr.size() > 0)
      {
        size = pdfData.getTableContents().tr.get(0).td.size();
      }
      return size;
    }
    
    public Object getValueAt(int row, int col) 
    { 
      TableContents.Tr tr = pdfData.getTableContents().tr.get(row);
      TableContents.Td td = tr.td.get(col);
      return td.text;
    }
    
    public BImage getRowIcon(int row)
    {
      TableContents.Tr tr = pdfData.getTableContents().tr.get(row);
      if (tr.icons == null)
        return null;
      // The last icon in the row's array is the one shown; a null array means no icon.
      return tr.icons[tr.icons.length - 1];
    }
    

    public String getColumnName(int col)
    { 
      // Without header cells every column name is the empty string.
      if (pdfData.getTableContents().columns.td.size() > 0)
      {  
        TableContents.Td td = pdfData.getTableContents().columns.td.get(col);
        return td.text;
      }
      return "";
    }
    
  }

}
