/*
 * Exports either a history chart or a chart builder to PDF. A plain `BHistoryChart` target goes
 * through the inherited `export`. For a chart builder, the first child widget of its report viewer
 * is rendered directly. The builder content is then reloaded using the "id" parameter from the
 * shell's active view query.
 */
package com.tridium.history.pdf;

import com.tridium.history.ui.BHistoryChart;
import com.tridium.history.ui.chart.BHistoryChartBuilder;
import com.tridium.history.ui.chart.BReportViewer;
import com.tridium.pdf.BWidgetToPdf;
import com.tridium.pdf.gx.PdfDocument;

import javax.baja.naming.OrdTarget;
import javax.baja.naming.ViewQuery;
import javax.baja.pdf.PdfOp;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BWidget;
import javax.baja.workbench.view.BIWbViewExporter;

/**
 * BHistoryChartToPdf is a PDF exporter for history chart.
 *
 *
 */
public class BHistoryChartToPdf
  extends BAbstractHistoryChartToPdf
  implements BIWbViewExporter
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BHistoryChartToPdf.class);

  /**
   * {@inheritDoc}
   */
  @Override
  protected BHistoryChart getHistoryChart(PdfOp op)
  {
    // The op's target is assumed to be a history chart; any other type fails the cast.
    return (BHistoryChart)op.get();
  }

  @Override
  public void export(PdfOp op)
    throws Exception
  {
    // Any other target type produces no output.
    BObject target = op.get();
    if(target instanceof BHistoryChart)
    {
      super.export(op);
    }
    else if(target instanceof BHistoryChartBuilder)
    {
      BHistoryChartBuilder hcb = (BHistoryChartBuilder)target;
      BReportViewer content = (BReportViewer)hcb.getContent();

      BWidget children[] = content.getChildWidgets();
      // The first child of the report viewer is taken as the chart pane; an empty child array
      // would throw here.
      BWidget chartPane = children[0];
      BWidgetToPdf exporter = new BWidgetToPdf();
      PdfDocument doc = new PdfDocument(op.getOutputStream(), op.getWidth(), op.getHeight());
      exporter.renderDocument(chartPane, doc, op);

      // Find the id of the original chart builder from the "id" parameter
      // of the active ord target's view query.
      OrdTarget hcbTarget = hcb.getWbShell().getActiveOrdTarget();
      ViewQuery viewQuery = hcbTarget.getViewQuery();
      String idText = null;
      if (viewQuery != null)
        idText =  viewQuery.getParameter("id",null);
      // The id stays -1 when there is no view query, no "id" parameter or the text isn't an
      // integer. A null string also makes `parseInt` throw, and the exception is printed rather
      // than rethrown, so the content still reloads with -1.
      int id = -1;
      try
      {
        id = Integer.parseInt(idText);
      }
      catch(Exception ex)
      {
        ex.printStackTrace();
      }

      // reload the chart builder content
      content.load(id);
    }

  }

}
