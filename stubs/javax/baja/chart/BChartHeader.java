// Stand-in for the chart module's title bar of a chart pane.
package javax.baja.chart;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BWidget;

public class BChartHeader
  extends BWidget
{
  @Override public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BChartHeader.class);

  public String getTitle() { return title; }
  public void setTitle(String title) { this.title = title; }

  @Override public String describe() { return "ChartHeader " + title; }

  private String title = "";
}
