// Stand-in for the framework's control points (javax.baja.control): the points of a few discrete
// states (boolean and enum points).
package javax.baja.control;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public abstract class BDiscretePoint extends BControlPoint
{
  public static final Type TYPE = Sys.loadType(BDiscretePoint.class);
  public Type getType() { return TYPE; }
}
