// Stand-in for the driver framework's write tuning of a proxy (javax.baja.driver.point): when a
// proxy's value should be written to its device.
package javax.baja.driver.point;

public final class Tuning
{
  Tuning(BProxyExt proxy) { this.proxy = proxy; }

  /** The point's value should go to the device now: the write is started. */
  public void writeDesired()
  {
    try { proxy.write(null); }
    catch (Exception e) { proxy.writeFail(String.valueOf(e.getMessage())); }
  }

  /** The ticks of the proxy's last successful read; 0 before the first. */
  public long getLastReadTicks() { return lastReadTicks; }
  volatile long lastReadTicks;

  private final BProxyExt proxy;
}
