package com.tridium.wiresheet;

import com.tridium.pdf.BPdfFlowPane;
import com.tridium.pdf.BWidgetToPdf;
import com.tridium.pdf.gx.PdfDocument;
import com.tridium.wiresheet.pdf.BPdfWsCanvas;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import javax.baja.gx.BSize;
import javax.baja.gx.Insets;
import javax.baja.nre.util.TextUtil;
import javax.baja.pdf.BPdfExporter;
import javax.baja.pdf.PdfOp;
import javax.baja.sys.BFacets;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.table.BTable;
import javax.baja.ui.table.TableModel;
import javax.baja.wiresheet.BWireSheet;
import javax.baja.workbench.view.BIWbViewExporter;

public class BWireSheetToPdf extends BPdfExporter implements BIWbViewExporter
{

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  //region Property "showTitleBlock"
  
  /**
   * Slot for the <code>showTitleBlock</code> property.
   * @see #getShowTitleBlock
   * @see #setShowTitleBlock
   */
  public static final Property showTitleBlock = newProperty(0, true, null);
  
  /**
   * Get the <code>showTitleBlock</code> property.
   * @see #showTitleBlock
   */
  public boolean getShowTitleBlock() { return getBoolean(showTitleBlock); }
  
  /**
   * Set the <code>showTitleBlock</code> property.
   * @see #showTitleBlock
   */
  public void setShowTitleBlock(boolean v) { setBoolean(showTitleBlock, v, null); }
  
  //endregion Property "showTitleBlock"

  //region Property "showPropertyValues"
  
  /**
   * Slot for the <code>showPropertyValues</code> property.
   * @see #getShowPropertyValues
   * @see #setShowPropertyValues
   */
  public static final Property showPropertyValues = newProperty(0, false, null);
  
  /**
   * Get the <code>showPropertyValues</code> property.
   * @see #showPropertyValues
   */
  public boolean getShowPropertyValues() { return getBoolean(showPropertyValues); }
  
  /**
   * Set the <code>showPropertyValues</code> property.
   * @see #showPropertyValues
   */
  public void setShowPropertyValues(boolean v) { setBoolean(showPropertyValues, v, null); }
  
  //endregion Property "showPropertyValues"

  //region Property "showOffscreenLinks"
  
  /**
   * Slot for the <code>showOffscreenLinks</code> property.
   * @see #getShowOffscreenLinks
   * @see #setShowOffscreenLinks
   */
  public static final Property showOffscreenLinks = newProperty(0, true, null);
  
  /**
   * Get the <code>showOffscreenLinks</code> property.
   * @see #showOffscreenLinks
   */
  public boolean getShowOffscreenLinks() { return getBoolean(showOffscreenLinks); }
  
  /**
   * Set the <code>showOffscreenLinks</code> property.
   * @see #showOffscreenLinks
   */
  public void setShowOffscreenLinks(boolean v) { setBoolean(showOffscreenLinks, v, null); }
  
  //endregion Property "showOffscreenLinks"

  //region Property "info"
  
  /**
   * Slot for the <code>info</code> property.
   * @see #getInfo
   * @see #setInfo
   */
  public static final Property info = newProperty(0, "", BFacets.make("multiLine", true));
  
  /**
   * Get the <code>info</code> property.
   * @see #info
   */
  public String getInfo() { return getString(info); }
  
  /**
   * Set the <code>info</code> property.
   * @see #info
   */
  public void setInfo(String v) { setString(info, v, null); }
  
  //endregion Property "info"

  //region Type

  /** Returns {@code TYPE}. */
  public Type getType() { return TYPE; }

  /** Instance of {@code com.tridium.wiresheet.BWireSheetToPdf}. */
  public static final Type TYPE = Sys.loadType(BWireSheetToPdf.class);
  //endregion Type

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
  
  public BWireSheetToPdf()
  {
    // The default page is 11 by 8.5, a landscape letter sheet in inches.
    setPageSize(BSize.make(11.0,8.5));
  }

  ////////////////////////////////////////////////////////////////
  // Convert to PDF
  ////////////////////////////////////////////////////////////////

  public void export(PdfOp op) throws Exception
  {
    BWireSheet wireSheet = (BWireSheet)op.get();
    BWireSheetPane ws = BWireSheetPane.get(wireSheet);

    PdfDocument doc = new PdfDocument(op.getOutputStream(), op.getWidth(), op.getHeight());
    // The container's slot path becomes the first title line, followed by the export date.
    String path = ws.controller.container.getSlotPath().toString();

    DateFormat format = new SimpleDateFormat("dd-MMM-yyyy");
    String date = format.format(new Date());

    Insets m = doc.getMargins();
    // Drawable area is the page less its margins; an 11 by 8.5 page with half-inch margins leaves
    // 10 by 7.5.
    double w = doc.getPageSize().width  - (m.left + m.right);
    double h = doc.getPageSize().height - (m.top  + m.bottom);

    WsPrinting wsp = new WsPrinting();
    wsp.showTitleBox = getShowTitleBlock();
    wsp.paintValues  = getShowPropertyValues();
    wsp.paintLinks   = getShowOffscreenLinks();

    // Links must be gathered into the printing state before the canvas is built and before the
    // link table is checked below.
    ws.getCanvas().getRootGlyph().findLinks(wsp);

    BPdfWsCanvas canvas = new BPdfWsCanvas(ws, wsp, w, h);
    canvas.getTitleBox().addLine(path);
    canvas.getTitleBox().addLine(date);

    String info = getInfo();
    // An empty info string adds no lines; otherwise each line of the multi-line text becomes its
    // own title line.
    if (info.length()>0)
    {
      String[] s = TextUtil.split(info, '\n');
      for(int i=0; i<s.length; ++i)
        canvas.getTitleBox().addLine(s[i]);
    }

    BPdfFlowPane flow = new BPdfFlowPane();
    flow.add(null, canvas);
    // The link table is added only when it is enabled and at least one link was found, so no empty
    // table is printed.
    if (getShowOffscreenLinks() && !wsp.getLinks().isEmpty())
    {
      flow.add(null, new BTable(new Model(wsp.getLinks())));
    }
    // The pane is set up only after all its children are added, so the layout covers both canvas
    // and table.
    flow.setupPane();

    BWidgetToPdf exporter = new BWidgetToPdf();
    exporter.renderDocument(flow, doc, op);
  }

  ////////////////////////////////////////////////////////////////
  // Model
  ////////////////////////////////////////////////////////////////

  private class Model extends TableModel
  {
    public Model(ArrayList<WsPrinting.Link> links)
    {
      this.links = links;
    }

    public int getColumnCount()
    {
      return cols.length;
    }

    public String getColumnName(int col)
    {
      return cols[col];
    }

    public int getRowCount()
    {
      return links.size();
    }

    public Object getValueAt(int row, int col)
    {
      WsPrinting.Link link = links.get(row);
      switch(col)
      {
        case 0: return link.name;
        case 1: return link.source;
        case 2: return link.target;
      }
      // Any column beyond the three named ones shows as an empty string.
      return "";
    }

    private ArrayList<WsPrinting.Link> links;
    private String[] cols = { "Link", "Source", "Target"};
  }

}
