// Stand-in for the framework core (javax.baja.sys): the base of station services; started and stopped
// with the station, with an enabled flag.
package javax.baja.sys;

public abstract class BAbstractService extends BComponent implements BIService
{
  public static final Property enabled = newProperty(0, true, null);
  public static final Property status = newProperty(Flags.READONLY | Flags.TRANSIENT, javax.baja.status.BStatus.ok, null);
  public static final Property faultCause = newProperty(Flags.READONLY | Flags.TRANSIENT, "", null);

  public static final Type TYPE = Sys.loadType(BAbstractService.class);
  public Type getType() { return TYPE; }

  public boolean getEnabled() { return getBoolean(enabled); }
  public void setEnabled(boolean v) { setBoolean(enabled, v, null); }

  public Type[] getServiceTypes() { return new Type[] { getType() }; }
  public void serviceStarted() throws Exception {}
  public void serviceStopped() throws Exception {}
  /** Running, enabled and not in a fatal configuration fault (such as a refused licence). */
  public boolean isOperational() { return isRunning() && getEnabled() && !fatal; }

  public String getFaultCause() { return getString(faultCause); }
  /** A fatal fault (configFatal, such as a refused licence): the service serves nothing. */
  public boolean isFatalFault() { return fatal; }

  public javax.baja.status.BStatus getStatus() { return (javax.baja.status.BStatus)get(status); }
  public void setStatus(javax.baja.status.BStatus v) { set(status, v, null); }
  public void setFaultCause(String v) { setString(faultCause, v == null ? "" : v, null); }
  public boolean isDisabled() { return !getEnabled(); }
  public boolean isFault() { return getStatus().isFault(); }
  /** The service's licence feature, or null where it needs none. */
  public javax.baja.license.Feature getLicenseFeature() { return null; }

  private String configFault;
  /** A configuration fault: the service is faulted with the cause until configOk(). */
  public void configFail(String cause) { configFault = cause == null ? "" : cause; setFaultCause(configFault); updateStatus(); }
  /** A fatal configuration fault: the service faults with the cause until it stops; configOk() does not clear it. */
  public void configFatal(String cause) { fatal = true; configFail(cause); }
  private boolean fatal;
  public void configOk() { if (fatal) return; if (configFault != null) { configFault = null; setFaultCause(""); } updateStatus(); }
  /** The status from the enabled flag and a configuration fault. */
  public void updateStatus()
  {
    int bits = 0;
    if (isDisabled()) bits |= javax.baja.status.BStatus.DISABLED;
    if (configFault != null) bits |= javax.baja.status.BStatus.FAULT;
    setStatus(javax.baja.status.BStatus.make(bits));
  }

  /** Called when the enabled flag turns on or off on a running service. */
  protected void enabled() {}
  protected void disabled() {}
  public void changed(Property p, Context cx)
  {
    super.changed(p, cx);
    if (p == enabled && isRunning())
    {
      if (getEnabled()) enabled(); else disabled();
      updateStatus();
    }
  }

  /** Checks the service's licence feature first: refused, the service faults and does not start its work. */
  public void started() throws Exception { startAsService(); }

  /**
   * The station starts a service as a service (licence check, then serviceStarted) even when the
   * service's own started() does not call this one's: after started() (the framework's "started"
   * callback, fw 11) for a service that has not been started so yet.
   */
  public Object fw(int x, Object a, Object b, Object c, Object d)
  {
    if (x == 11 && !startedAsService)
    {
      try { startAsService(); }
      catch (Exception e) { throw new BajaRuntimeException(e); }
    }
    return super.fw(x, a, b, c, d);
  }

  private void startAsService() throws Exception
  {
    if (startedAsService) return;
    startedAsService = true;
    try
    {
      javax.baja.license.Feature f = getLicenseFeature();
      if (f != null) f.check();
    }
    catch (javax.baja.license.LicenseException e)
    {
      configFatal("unlicensed: " + e.getMessage());
      return;
    }
    serviceStarted();
    if (!completesStarted()) whenStarted.complete(null);
  }
  private volatile boolean startedAsService;

  /** True for a service that completes whenServiceStarted() itself (its start goes on after serviceStarted). */
  public boolean completesStarted() { return false; }
  /** Completes once the service has started. */
  public java.util.concurrent.CompletableFuture<Void> whenServiceStarted() { return whenStarted; }
  private final java.util.concurrent.CompletableFuture<Void> whenStarted = new java.util.concurrent.CompletableFuture<>();

  /** Stopped, the service leaves its fatal fault: started again, it is checked anew. */
  public void stopped() throws Exception { startedAsService = false; fatal = false; serviceStopped(); }
}
