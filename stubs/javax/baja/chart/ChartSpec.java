// Stand-in for the chart module's chart spec (javax.baja.chart.ChartSpec): a series with its x and
// y axes.
package javax.baja.chart;

public class ChartSpec
{
  public ChartSpec(Series series, BAxis xAxis, BAxis yAxis) { this.series = series; this.xAxis = xAxis; this.yAxis = yAxis; }

  public Series getSeries() { return series; }
  public BAxis getXAxis() { return xAxis; }
  public BAxis getYAxis() { return yAxis; }

  private final Series series;
  private final BAxis xAxis, yAxis;
}
