/*
 * Builds a PDF of one component's user report by resolving the on-call service relative to that
 * component and asking it for a report that covers the start and end properties. The event-info
 * children of the returned component become table rows, placed beneath the current time and the
 * report's user name in a flow pane that is rendered into a document on the op's output stream.
 * The nested Model turns an array of event infos into table rows and is also used by the user
 * report view for its on-screen table. The public export(PdfOp) reports on the op's own component,
 * while the package-private overload lets the view exporter supply a different component and
 * dates.
 */
package com.tridium.oncall.export;

import com.tridium.oncall.BOnCallService;
import com.tridium.oncall.util.BOnCallContactUserEventInfo;
import com.tridium.oncall.util.OnCallToolkit;
import com.tridium.pdf.BPdfFlowPane;
import com.tridium.pdf.BWidgetToPdf;
import com.tridium.pdf.gx.PdfDocument;

import javax.baja.naming.BOrd;
import javax.baja.pdf.BPdfExporter;
import javax.baja.pdf.PdfOp;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BLabel;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.table.BTable;
import javax.baja.ui.table.TableModel;

/**
 * BOnCallUserReportPdfExporter is used to produce a PDF document for a 
 * contact's user alarm report.
 *
 */
public final class BOnCallUserReportPdfExporter
  extends BPdfExporter
{
////////////////////////////////////////////////////////////////
// Properties
////////////////////////////////////////////////////////////////

  public BAbsTime getStart() { return (BAbsTime) get(start); }
  public void setStart(BAbsTime v) { set(start, v, null); }
  /**
   * BAbsTime.now() runs once when the class initializes, so the default start is that moment; the
   * facets show only its date.
   */
  public static final Property start = newProperty(0, BAbsTime.now(),
      BFacets.make("showDate", BBoolean.TRUE, "showTime", BBoolean.FALSE));

  public BAbsTime getEnd() { return (BAbsTime) get(end); }
  public void setEnd(BAbsTime v) { set(end, v, null); }
  /**
   * Defaults to one month after class initialization, giving a one-month report range until the
   * caller sets dates.
   */
  public static final Property end = newProperty(0, BAbsTime.now().nextMonth(),
      BFacets.make("showDate", BBoolean.TRUE, "showTime", BBoolean.FALSE));


////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BOnCallUserReportPdfExporter.class);

////////////////////////////////////////////////////////////////
// BPdfExporter
////////////////////////////////////////////////////////////////

  public void export(PdfOp op) throws Exception
  {
    // Reports on the component the op targets; the view exporter calls the overload directly with
    // the view's component.
    export(op, op.getComponent());
  }

  void export(PdfOp op, BComponent comp) throws Exception
  {
    //get component for this onCall service on the station
    BOnCallService srv = (BOnCallService)BOrd.make("service:onCall:OnCallService").get(comp);

    //Create a BComponent for this class and add as an opt parameter
    BComponent info = new BComponent();

    // The service receives the report request as one component with three named slots: the handle
    // ord of the component to report on, plus the date range.
    info.add("ord", comp.getHandleOrd());
    info.add("start", getStart());
    info.add("end", getEnd());

    BComponent result = srv.createUserReport(info);

    // Only children of the event-info type become rows, and they appear in child order; other
    // slots on the result, such as userName, are skipped.
    BOnCallContactUserEventInfo[] evs = (BOnCallContactUserEventInfo[])result.getChildren(BOnCallContactUserEventInfo.class);

    // The loop runs only when trace is on, so debug strings are never built otherwise.
    if (OnCallToolkit.log.isTraceOn())
    {
      for (int i=0; i<evs.length; ++i)
        OnCallToolkit.log.trace(evs[i].toDebugString());
    }

    // The page size comes from the op; rendering into doc writes to the op's output stream.
    PdfDocument doc = new PdfDocument(op.getOutputStream(), op.getWidth(), op.getHeight());


    // The op is passed as the Context, so the column headers use the op's display context.
    BTable table = new BTable(new Model(evs, op));

    // Shows when the PDF was generated, not the report range.
    BLabel date = new BLabel(BAbsTime.now().toString(op));
    // The header's second line is the userName slot of the service's result.
    BLabel name = new BLabel(result.get("userName").toString());
    
    date.setHalign(BHalign.left);
    name.setHalign(BHalign.left);

    BPdfFlowPane flow = new BPdfFlowPane();

    flow.add(null, date);
    flow.add(null, name);

    flow.add(null, new BLabel("")); //empty label to create a line break
    flow.add(null, table);

    //make sure this is called before next method is called
    flow.setupPane();

    BWidgetToPdf exporter = new BWidgetToPdf();

    // Must follow setupPane, as the comment above notes; it lays the pane's widgets into doc.
    exporter.renderDocument(flow, doc, op);
  }


////////////////////////////////////////////////////////////////
// Table Model
////////////////////////////////////////////////////////////////

  public static class Model
    extends TableModel
  {
    /**
     * Keeps the caller's array as given; cx is used only to resolve column header names.
     */
    public Model(BOnCallContactUserEventInfo[] infos, Context cx)
    {
      this.infos = infos;
      this.cx = cx;
    }

    public int getColumnCount()
    {
      // Columns come from the property list of one default event-info, so a type that declares six
      // properties yields six columns in declaration order.
      return SAMPLE_INFO.getPropertiesArray().length;
    }

    public int getRowCount()
    {
      return infos.length;
    }

    public String getColumnName(int col)
    {
      Property[] props = SAMPLE_INFO.getPropertiesArray();
      // The header is the property's default display name in cx.
      return props[col].getDefaultDisplayName(cx);
    }

    public Object getValueAt(int row, int col)
    {
      Property p = SAMPLE_INFO.getPropertiesArray()[col];
      // Reading the same property by index keeps each cell aligned with its header; row r, column
      // c holds property c of infos[r].
      return infos[row].get(p);
    }

    private BOnCallContactUserEventInfo[] infos;
    /**
     * Shared by every Model and used only to read the property list, so it assumes each row has
     * the same properties as a default instance.
     */
    private static final BOnCallContactUserEventInfo SAMPLE_INFO = new BOnCallContactUserEventInfo();
    private Context cx;
  }
}
