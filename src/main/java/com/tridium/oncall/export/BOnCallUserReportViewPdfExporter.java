/*
 * Exports the user report view to PDF by copying the view's current start and end dates into a new
 * report exporter and running it on the component the view shows.
 */
package com.tridium.oncall.export;

import com.tridium.oncall.ui.BOnCallUserReportView;

import javax.baja.pdf.BPdfExporter;
import javax.baja.pdf.PdfOp;
import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.workbench.view.BIWbViewExporter;

public final class BOnCallUserReportViewPdfExporter
  extends BPdfExporter
  implements BIWbViewExporter
{
////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BOnCallUserReportViewPdfExporter.class);

////////////////////////////////////////////////////////////////
// BPdfExporter
////////////////////////////////////////////////////////////////

  public void export(PdfOp op)
    throws Exception
  {
    // The op's target must be the view itself; any other object fails this cast.
    BOnCallUserReportView view = (BOnCallUserReportView)op.get();
    BOnCallUserReportPdfExporter exp = new BOnCallUserReportPdfExporter();
    
    exp.setStart(view.getStart());
    exp.setEnd(view.getEnd());
    
    // Calls the package-private overload so the view's loaded component, not op.getComponent(), is
    // reported on.
    exp.export(op, (BComponent)view.getCurrentValue());
  }

}
