// Stand-in for the framework core (javax.baja.util.BAbsTimeRange): a range of absolute times from a
// start to an end.
package javax.baja.util;

import javax.baja.sys.BAbsTime;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BAbsTimeRange extends BObject
{
  public static BAbsTimeRange make(BAbsTime start, BAbsTime end) { return new BAbsTimeRange(start, end); }

  private BAbsTimeRange(BAbsTime start, BAbsTime end) { this.start = start; this.end = end; }

  public BAbsTime getStartTime() { return start; }
  public BAbsTime getEndTime() { return end; }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAbsTimeRange.class);

  private final BAbsTime start;
  private final BAbsTime end;
}
