/*
 * Renders a history chart in Hx. Each call to write, the one-argument update and process builds a
 * new BHistoryChart bound to the absolute ord of the target history, which is taken from a
 * BIHistory directly or from a BHistoryExt's history. The chart is wrapped in a light-gray
 * BBorderPane and handed to a BHxPxView over a BHxHistoryChartPxView under the child op name
 * "chart". No state is kept between calls, so each of these methods rebuilds the same tree and
 * uses the same child name.
 */
package com.tridium.history.hx;

import com.tridium.history.ui.BHistoryChart;
import com.tridium.hx.util.HxUtils;

import java.io.IOException;

import javax.baja.gx.BBrush;
import javax.baja.gx.BColor;
import javax.baja.history.BIHistory;
import javax.baja.history.ext.BHistoryExt;
import javax.baja.hx.HxOp;
import javax.baja.hx.px.BHxPxView;
import javax.baja.hx.px.BHxPxWidget;
import javax.baja.naming.OrdTarget;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BWidget;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.workbench.view.BWbViewBinding;

/**
 * BHxHistoryChart is the Hx widget that renders a HistoryChart.
 *
 */
public class BHxHistoryChart
  extends BHxPxWidget
{

////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////

  /**
   * Get the singleton instance.
   */
  public static final BHxHistoryChart INSTANCE = new BHxHistoryChart();

  @Override
  public Type getType() { return TYPE; }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public static final Type TYPE = Sys.loadType(BHxHistoryChart.class);

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  protected BHxHistoryChart() {}

  /**
   * Write method.
   *
   * @param op write op
   */
  public void write(HxOp op)
    throws Exception
  {
    
    // When the target is a widget, write returns without writing any output.
    if (op.get() instanceof BWidget) return;

    // If the target is neither a BIHistory nor a BHistoryExt, no ord is ever set on this binding,
    // but the chart is still built and written.
    BWbViewBinding history = new BWbViewBinding();
    if (op.get() instanceof BIHistory)
    {
      history.setOrd(((BIHistory)op.get()).getAbsoluteOrd());
    }
    else if (op.get() instanceof BHistoryExt)
    {
      // An extension is resolved to its history, so the chart binds to the same ord it would get
      // if it were given that history directly.
      history.setOrd(((BHistoryExt)op.get()).getHistory().getAbsoluteOrd());
    }
    
    BHistoryChart chart = new BHistoryChart();
    chart.add(null, history);
    
    BBorderPane contentPane = new BBorderPane();
    contentPane.setContent(chart);
    contentPane.setFill(BBrush.makeSolid(BColor.lightGray));
    
    BHxPxView widget = new BHxPxView(new BHxHistoryChartPxView(contentPane));
    // The child op is named "chart" and targets the content pane; update and process build the op
    // the same way, so their paths match what write produced.
    widget.write(op.make("chart", new OrdTarget(op, contentPane)));
  }

  /**
   * Update method.
   *
   * @param op update op
   */
  public void update(HxOp op)
    throws Exception
  {
    BWbViewBinding history = new BWbViewBinding();
    if (op.get() instanceof BIHistory)
    {
      history.setOrd(((BIHistory)op.get()).getAbsoluteOrd());
    }
    else if (op.get() instanceof BHistoryExt)
    {
      history.setOrd(((BHistoryExt)op.get()).getHistory().getAbsoluteOrd());
    }
    
    BHistoryChart chart = new BHistoryChart();
    chart.add(null, history);
    
    BBorderPane contentPane = new BBorderPane();
    contentPane.setContent(chart);
    contentPane.setFill(BBrush.makeSolid(BColor.lightGray));
    
    BHxPxView widget = new BHxPxView(new BHxHistoryChartPxView(contentPane));
    // The op is built exactly as in write, so this update addresses the same "chart" child.
    widget.update(op.make("chart", new OrdTarget(op, contentPane)));

  }

  /**
   * Update method; does nothing for this widget.
   *
   * @param op update op
   */
  public void update(int width, int height, boolean forceUpdate, HxOp op)
    throws Exception
  {
  }


  /**
   * Process method for event handling.
   *
   * @param op process op
   */
  @Override
  public boolean process(HxOp op)
    throws Exception
  {
    // Only an op whose path is the empty string is routed into the rebuilt chart view; any other
    // path skips straight to the poll and the superclass.
    if (op.getPath().equals(""))
    {    
      BWbViewBinding history = new BWbViewBinding();
      if (op.get() instanceof BIHistory)
      {
        history.setOrd(((BIHistory)op.get()).getAbsoluteOrd());
      }
      else if (op.get() instanceof BHistoryExt)
      {
        history.setOrd(((BHistoryExt)op.get()).getHistory().getAbsoluteOrd());
      }
    
      BHistoryChart chart = new BHistoryChart();
      chart.add(null, history);
    
      BBorderPane contentPane = new BBorderPane();
      contentPane.setContent(chart);
      contentPane.setFill(BBrush.makeSolid(BColor.lightGray));
    
      BHxPxView widget = new BHxPxView(new BHxHistoryChartPxView(contentPane));
    
      HxOp wire = op.make("chart", new OrdTarget(op, contentPane));
      // When the chart view handles the event, this returns true at once and skips both the forced
      // poll and the superclass.
      if (widget.process(wire)) { return true; }
    }
    
    // Events the chart view did not handle still schedule a forced update before the superclass
    // gets them.
    triggerPoll(op);
    
    return super.process(op);
  }
  
  static final void triggerPoll(HxOp op)
    throws IOException
  {
    // BRelTime.make(1000L) is a relative time of 1000 milliseconds, so the forced update is
    // requested with a one-second delay.
    HxUtils.forceUpdate(BRelTime.make(1000L), op);                         
  }

}
