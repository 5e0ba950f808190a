// Stand-in for the driver framework (javax.baja.driver): a component that extends a device network
// (placed directly under it).
package javax.baja.driver;

import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public abstract class BNetworkExt
  extends BComponent
{
  /** The network this extension is under; null when it is not under one. */
  public BDeviceNetwork getNetwork()
  {
    for (javax.baja.sys.BComplex p = getParent(); p != null; p = p.getParent())
      if (p instanceof BDeviceNetwork) return (BDeviceNetwork)p;
    return null;
  }

  /** An extension that is a station service (BIService) is started as one: serviceStarted ahead of started(). */
  public Object fw(int x, Object a, Object b, Object c, Object d)
  {
    if (x == 10 && this instanceof javax.baja.sys.BIService)
    {
      try { ((javax.baja.sys.BIService)this).serviceStarted(); asService = true; }
      catch (Exception e) { java.util.logging.Logger.getLogger("driver").log(java.util.logging.Level.SEVERE, getName() + " serviceStarted failed", e); }
      return null;
    }
    return super.fw(x, a, b, c, d);
  }

  /** serviceStopped after stopped(), for an extension that was started as a service. */
  public void stopped() throws Exception
  {
    super.stopped();
    if (asService) { asService = false; ((javax.baja.sys.BIService)this).serviceStopped(); }
  }
  private volatile boolean asService;

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNetworkExt.class);
}
