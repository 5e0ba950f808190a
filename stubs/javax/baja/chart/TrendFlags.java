// Stand-in for the chart module's trend flag helpers (javax.baja.chart.TrendFlags): tests the bits
// of a history record's trend flags.
package javax.baja.chart;

import javax.baja.history.BTrendFlags;

public final class TrendFlags
{
  public static boolean isStart(int flags) { return (flags & BTrendFlags.START) != 0; }
  public static boolean isHidden(int flags) { return (flags & BTrendFlags.HIDDEN) != 0; }

  private TrendFlags() {}
}
