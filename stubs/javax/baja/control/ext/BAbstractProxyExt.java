// Stand-in for the framework's control points (javax.baja.control.ext): the extension that ties a
// point to a value source (a driver's proxy); getReadValue() is the last value read, if any.
package javax.baja.control.ext;

import javax.baja.control.BPointExtension;
import javax.baja.status.BStatusValue;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public abstract class BAbstractProxyExt extends BPointExtension
{
  public BStatusValue getReadValue() { return null; }

  /** True for the extension of a point with no value source. */
  public boolean isNull() { return false; }

  /** The point got its first subscriber. */
  public void pointSubscribed() {}
  /** The point's last subscriber left. */
  public void pointUnsubscribed() {}

  public static final Type TYPE = Sys.loadType(BAbstractProxyExt.class);
  public Type getType() { return TYPE; }
}
