// Stand-in for the chart module's chart widget (javax.baja.chart.BChart): draws the series of its
// model (or those its chart bindings make) on their axes. Nothing is painted: the text tree lists
// each series with its point count and x/y range.
package javax.baja.chart;

import javax.baja.chart.binding.BChartBinding;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BWidget;

public abstract class BChart
  extends BWidget
{
  @Override public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BChart.class);

  public SimpleChartModel getModel() { return model; }
  public void setModel(SimpleChartModel model)
  {
    this.model = model;
    for (int i = 0; i < model.size(); i++) model.get(i).getSeries().setChart(this);
    repaint();
  }

  /** A series of the model changed: the chart is drawn again. */
  void seriesModified(Series series) { modifiedCount++; repaint(); }

  /** How many times a series told the chart of new data. */
  public int getModifiedCount() { return modifiedCount; }

  /** A legend line for each series (name, points, ranges) on the default font. */
  @Override public void computePreferredSize()
  {
    String[] lines = describe().split("\n");
    double w = 0;
    for (String l : lines) w = Math.max(w, javax.baja.gx.BFont.DEFAULT.width(l));
    setPreferredSize(w, lines.length * javax.baja.gx.BFont.DEFAULT.getHeight());
  }

  /** Draws the legend: the chart's kind, then a line for each series. */
  @Override public void paint(javax.baja.gx.Graphics g)
  {
    javax.baja.gx.BFont f = javax.baja.gx.BFont.DEFAULT;
    g.setFont(f);
    String[] lines = describe().split("\n");
    for (int i = 0; i < lines.length; i++) g.drawString(lines[i].trim(), 0, i * f.getHeight() + f.getAscent());
  }

  @Override public String describe()
  {
    StringBuilder s = new StringBuilder(getType().getTypeName());
    for (int i = 0; model != null && i < model.size(); i++) s.append("\n  ").append(model.get(i).getSeries().describe());
    for (BChartBinding b : getChildren(BChartBinding.class))
    {
      Series series = b.createSeries();
      if (series != null) s.append("\n  ").append(series.describe());
    }
    return s.toString();
  }

  private SimpleChartModel model;
  private int modifiedCount;
}
