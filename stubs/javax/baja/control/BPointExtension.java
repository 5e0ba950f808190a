// Stand-in for the framework's control points (javax.baja.control): an extension under a control
// point; it sees each execution of its point.
package javax.baja.control;

import javax.baja.status.BStatusValue;
import javax.baja.sys.BComponent;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public abstract class BPointExtension extends BComponent
{
  public BControlPoint getParentPoint()
  {
    return getParent() instanceof BControlPoint ? (BControlPoint)getParent() : null;
  }

  /** The facets of the parent point, or BFacets.NULL off a point. */
  public javax.baja.sys.BFacets getPointFacets()
  {
    BControlPoint p = getParentPoint();
    return p == null ? javax.baja.sys.BFacets.NULL : p.getFacets();
  }

  /** Called after the point has computed its out. */
  public void onExecute(BStatusValue out, Context cx) {}

  /** True when the extension needs its point subscribed (its value kept current) all the time. */
  public boolean requiresPointSubscription() { return false; }

  public static final Type TYPE = Sys.loadType(BPointExtension.class);
  public Type getType() { return TYPE; }
}
