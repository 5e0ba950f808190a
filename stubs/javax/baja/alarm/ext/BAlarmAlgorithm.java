// Stand-in for the framework's alarm extensions (javax.baja.alarm.ext): the base of the algorithms
// that an alarm source extension asks about the state of its point.
package javax.baja.alarm.ext;

import javax.baja.control.BControlPoint;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public abstract class BAlarmAlgorithm extends BComponent
{
  /** The control point whose alarm extension holds this algorithm, or null. */
  public BControlPoint getParentPoint()
  {
    for (BComplex p = getParent(); p != null; p = p.getParent())
      if (p instanceof BControlPoint) return (BControlPoint)p;
    return null;
  }

  public static final Type TYPE = Sys.loadType(BAlarmAlgorithm.class);
  public Type getType() { return TYPE; }
}
