// Stand-in for the chart module's chart model (javax.baja.chart.SimpleChartModel): the list of
// chart specs a chart draws.
package javax.baja.chart;

import java.util.ArrayList;
import java.util.List;

public class SimpleChartModel
{
  public void add(ChartSpec spec) { specs.add(spec); }
  public int size() { return specs.size(); }
  public ChartSpec get(int index) { return specs.get(index); }

  private final List<ChartSpec> specs = new ArrayList<>();
}
