// Stand-in for the framework's alarm extensions (javax.baja.alarm.ext): the algorithm that tells
// whether the point's present value is normal; this plain one finds every value normal.
package javax.baja.alarm.ext;

import javax.baja.status.BStatusValue;
import javax.baja.sys.BFacets;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BOffnormalAlgorithm extends BAlarmAlgorithm
{
  public boolean isNormal(BStatusValue presentValue) { return true; }

  /** The data of the alarm raised when the point goes offnormal. */
  public BFacets getAlarmData(BStatusValue presentValue) { return BFacets.NULL; }

  public static final Type TYPE = Sys.loadType(BOffnormalAlgorithm.class);
  public Type getType() { return TYPE; }
}
