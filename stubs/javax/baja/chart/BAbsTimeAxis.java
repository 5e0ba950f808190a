// Stand-in for the chart module's time axis (javax.baja.chart.BAbsTimeAxis): times shown in a zone.
package javax.baja.chart;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.timezone.BTimeZone;

public class BAbsTimeAxis
  extends BAxis
{
  public BAbsTimeAxis() { this(BTimeZone.getLocal()); }
  public BAbsTimeAxis(BTimeZone timeZone) { this.timeZone = timeZone; }

  public BTimeZone getTimeZone() { return timeZone; }

  @Override public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAbsTimeAxis.class);

  private final BTimeZone timeZone;
}
