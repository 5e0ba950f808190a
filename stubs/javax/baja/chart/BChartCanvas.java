// Stand-in for the chart module's drawing area of a chart pane (the pane's canvas): fill, grid
// lines and zoom state.
package javax.baja.chart;

import javax.baja.gx.BBrush;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BWidget;

public class BChartCanvas
  extends BWidget
{
  @Override public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BChartCanvas.class);

  public void setFill(BBrush fill) { this.fill = fill; }
  public BBrush getFill() { return fill; }
  public void setShowHorizontalGridLines(boolean b) { hGrid = b; }
  public void setShowVerticalGridLines(boolean b) { vGrid = b; }
  public boolean getShowHorizontalGridLines() { return hGrid; }
  public boolean getShowVerticalGridLines() { return vGrid; }
  public boolean isZoomed() { return zoomed; }
  public void setZoomed(boolean zoomed) { this.zoomed = zoomed; }

  private BBrush fill = BBrush.NULL;
  private boolean hGrid, vGrid, zoomed;
}
