package com.tridium.history.ui.chart;

import javax.baja.naming.OrdTarget;
import javax.baja.naming.ViewQuery;
import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.workbench.view.BWbView;

/**
 * BLiveHistoryChart is a wrapper for BLiveHistoryChartEditor, it's the
 * main view for live charts.
 */
public class BLiveHistoryChart
  extends BWbView
{
///////////////////////////////////////////////////////////////
// Types
///////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BLiveHistoryChart.class);

///////////////////////////////////////////////////////////////
// MetaData
///////////////////////////////////////////////////////////////

  /**
   * Loads the component into a live chart editor, unless the
   * view query carries an "id" parameter.
   */
  public void doLoadValue(BObject value, Context cx)
  {
    // The initiating component
    BComponent initiatingComponent = (BComponent) value;
        
    // Grab the ord target and view parameters
    if(getWbShell() != null)
    {
    // Nothing is loaded unless the view is hosted in a shell, since the active ord target comes
    // from it.
    OrdTarget target = getWbShell().getActiveOrdTarget();
    ViewQuery viewQuery = target.getViewQuery();
    String idText = null;
    // An "id" parameter means the view is not loaded as a live chart for the component.
    if(viewQuery != null) idText = viewQuery.getParameter("id", null);
    if(idText == null)
    {
      // An existing editor is reused and reloaded rather than replaced.
      if(getContent() instanceof BLiveHistoryChartEditor)
      {
        ((BLiveHistoryChartEditor)getContent()).load(initiatingComponent);
      }
      else
      {
        BLiveHistoryChartEditor editor = new BLiveHistoryChartEditor(this);
        setContent(editor);
        editor.load(initiatingComponent);
      }
      
      // The view's transfer widget follows the editor's, so copy and paste go to the chart.
      setTransferWidget(((BLiveHistoryChartEditor)getContent()).getTransferWidget());
    }
    }
  }

}
